package kd.fi.bd.service.voucher;

/**
 * The cash-flow index of temp-saved vouchers, one row per entry with a cash-flow item.
 */
public class TempVoucherCFService {

    private TempVoucherCFService() {
    }

    /**
     * Rebuilds t_gl_tempvoucher_cfindex from the temp-saved vouchers' entries that carry a
     * cash-flow item.
     */
    public static void reInit() {
        TempVoucherService.rebuild("t_gl_tempvoucher_cfindex", "fcashflowitemid", " and e.fcashflowitemid <> 0");
    }
}
