-- Stand-in for the upgrade host's own tables (H2, MODE=MSSQLServer), which the jobs read and
-- write through the host's API: user grants, system parameters and the voucher-building tracker.
create table t_perm_userperm (
    fuserid bigint not null,
    fappid varchar(36) not null,
    fentitytypeid varchar(100) not null,
    fpermitemid varchar(36) not null
);
create table t_bas_sysparaconsole (
    fid bigint primary key,
    fformid varchar(100) not null
);
create table t_bas_sysparameter (
    fid bigint primary key,
    fparamid bigint not null,
    fdata varchar
);
create table t_ai_daptracker (
    fid bigint primary key,
    fsourcebillid bigint not null,
    fbilltype varchar(100) not null,
    foperation varchar(50) not null
);
