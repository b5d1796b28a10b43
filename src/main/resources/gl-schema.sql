-- The tables of the general-ledger upgrade jobs, for H2 in MODE=MSSQLServer.

-- base data
create table t_bd_accounttable (
    fid bigint primary key,
    fseperator varchar(5)
);
create table t_bd_account (
    fid bigint primary key,
    fmasterid bigint default 0 not null,
    flongnumber varchar(255) not null,
    flevel int default 1 not null,
    faccounttableid bigint default 0 not null
);
create table t_bd_period (
    fid bigint primary key,
    fperiodtypeid bigint default 0 not null,
    fbegindate datetime
);
create table t_bd_period_l (
    fid bigint not null,
    flocaleid varchar(10) not null,
    fname varchar(100)
);
create table t_bd_billparam (
    fappid varchar(36) not null,
    fkey varchar(100) not null,
    fvalue varchar(255)
);
create table t_bd_accttabref_record (
    fid bigint primary key,
    forgid bigint not null
);

-- vouchers
create table t_gl_accountbook (
    fid bigint primary key,
    forgid bigint not null,
    fbooktypeid bigint not null,
    fbasecurrencyid bigint not null
);
create table t_gl_voucher (
    fid bigint primary key,
    forgid bigint default 0 not null,
    fbooktypeid bigint default 0 not null,
    fperiodid bigint default 0 not null,
    fbillstatus char(1) default 'A' not null,
    fbookeddate datetime
);
create table t_gl_voucherentry (
    fentryid bigint primary key,
    fid bigint not null,
    forgid bigint default 0 not null,
    fperiodid bigint default 0 not null,
    faccountid bigint default 0 not null,
    fcashflowitemid bigint default 0 not null,
    fdescription varchar(255) default ' ' not null
);
create index IDX_GL_VOUCHERENTRY on t_gl_voucherentry (forgid, fentryid);
create table t_gl_tempvoucher_index (
    fvoucherid bigint not null,
    fentryid bigint not null,
    forgid bigint not null,
    fbooktypeid bigint not null,
    fperiodid bigint not null,
    faccountid bigint not null
);
create table t_gl_tempvoucher_cfindex (
    fvoucherid bigint not null,
    fentryid bigint not null,
    forgid bigint not null,
    fbooktypeid bigint not null,
    fperiodid bigint not null,
    fcashflowitemid bigint not null
);
create table t_gl_vouchercount (
    forgid bigint not null,
    fbooktypeid bigint not null,
    fperiodid bigint not null,
    fbookeddate datetime,
    fcount int default 0 not null
);
create table t_gl_acctbalance (
    fid bigint primary key,
    forgid bigint default 0 not null,
    fbooktypeid bigint default 0 not null,
    fperiodid bigint default 0 not null
);
create table t_gl_assgrp (
    fid bigint not null,
    fseq int default 0 not null,
    fflexfield varchar(50),
    fvalue varchar(255)
);

-- notices
create table t_gl_acnotice (
    fid bigint primary key,
    fvoucherentryid bigint default 0 not null,
    fassgrpid bigint default 0 not null,
    fassgrp varchar(255),
    fdesc varchar(255),
    fpeerdesc varchar(1000)
);
create table t_gl_cfnotice (
    fid bigint primary key,
    fvoucherentryid bigint default 0 not null,
    fdesc varchar(255)
);
create table t_gl_acnotice_relation (
    fid bigint primary key
);
create table t_gl_acnotice_logentry (
    fid bigint not null,
    fvchentryid bigint not null
);
create table t_gl_acnotice_oplogentry (
    fid bigint not null,
    fopvchentryid bigint not null
);

-- reciprocal accounts
create table t_gl_initacccurrent (
    fid bigint primary key,
    forgid bigint default 0 not null,
    fbooktypeid bigint default 0 not null,
    fcurlocal bigint default 0 not null
);
create table t_gl_reci_init_state (
    fid bigint primary key,
    forgid bigint default 0 not null,
    fbooktypeid bigint default 0 not null,
    faccounttableid bigint default 0 not null,
    faccountid bigint default 0 not null,
    fendinitperiod bigint default 0 not null,
    fisendinit char(1) default '0' not null
);
create table t_gl_acccurrent (
    fid bigint primary key,
    fmasterid bigint default 0 not null,
    forgid bigint default 0 not null,
    fbooktypeid bigint default 0 not null,
    facctableid bigint default 0 not null,
    faccountid bigint default 0 not null,
    fvoucherid bigint default 0 not null,
    fvchentryid bigint default 0 not null,
    fperiodid bigint default 0 not null,
    fbookeddate datetime,
    feffectivedate datetime,
    fentrydc char(2),
    fcreatorid bigint default 0 not null,
    fwriteoffpersonid bigint default 0 not null
);
create table t_gl_reciprocal_log (
    fid bigint primary key,
    fbuyerentryid bigint default 0 not null,
    fperiodid bigint default 0 not null
);

-- intelligent execution plans
create table t_gl_intellexecschema (
    fid bigint primary key,
    fexceplan varchar(255)
);
create table t_gl_intellexecschema_l (
    fid bigint not null,
    flocaleid varchar(10) not null,
    fexceplanlang varchar(255)
);

-- reports
create table t_gl_managerptitem (
    fid bigint primary key,
    fistotalrow char(1) default '0' not null
);
create table t_gl_incomeedit (
    fid bigint primary key,
    faccountorgid bigint default 0 not null,
    faccounttableid bigint default 0 not null,
    fbooktypeid bigint default 0 not null,
    ftype varchar(20)
);
create table t_gl_incomeedit_pro (
    fentryid bigint primary key,
    fid bigint not null,
    findex int default 0 not null,
    fseq int default 0 not null,
    fprojectid bigint default 0 not null,
    frowid varchar(36)
);
create table t_gl_incomeexp (
    fid bigint primary key,
    forgid bigint default 0 not null,
    faccounttableid bigint default 0 not null,
    fbooktypeid bigint default 0 not null,
    forgviewid bigint default 0 not null,
    forwid varchar(50),
    fcolumnkey varchar(10),
    fistotalrow char(1),
    frowtag varchar(36),
    ftype varchar(20)
);
create table t_gl_incomeexp_rule (
    fentryid bigint primary key,
    fid bigint not null,
    fseq int default 0 not null,
    frptitemid bigint default 0 not null,
    fsign varchar(2),
    faccountid bigint default 0 not null,
    ffetchrule varchar(50),
    frowid varchar(50),
    fcolumnkey varchar(10)
);
create table t_gl_balancesheet (
    fid bigint primary key,
    faccountorgid bigint default 0 not null,
    fbooktypeid bigint default 0 not null,
    faccounttableid bigint default 0 not null,
    forgviewid bigint default 0 not null
);
create table t_gl_balancesheetentry (
    fentryid bigint primary key,
    fid bigint not null,
    fseq int default 0 not null,
    fassetid bigint default 0 not null,
    fequityid bigint default 0 not null
);
create table t_gl_balancesheetassentry (
    fentryid bigint primary key,
    fid bigint not null,
    fseq int default 0 not null,
    fassetid bigint default 0 not null,
    frowid varchar(36)
);
create table t_gl_balancesheeteqentry (
    fentryid bigint primary key,
    fid bigint not null,
    fseq int default 0 not null,
    fequityid bigint default 0 not null,
    frowid varchar(36)
);
create table t_gl_balancesheetexpmain (
    fid bigint primary key,
    forgid bigint default 0 not null,
    faccounttableid bigint default 0 not null,
    fbooktypeid bigint default 0 not null,
    forwid varchar(50),
    fcolumnkey varchar(10),
    frowtag varchar(36)
);
