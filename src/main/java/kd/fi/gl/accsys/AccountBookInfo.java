package kd.fi.gl.accsys;

/**
 * An org's account book of one book type.
 */
public class AccountBookInfo {

    private final long baseCurrencyId;

    public AccountBookInfo(long baseCurrencyId) {
        this.baseCurrencyId = baseCurrencyId;
    }

    public long getBaseCurrencyId() {
        return baseCurrencyId;
    }
}
