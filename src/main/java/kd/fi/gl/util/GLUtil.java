package kd.fi.gl.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringJoiner;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class GLUtil {

    private GLUtil() {
    }

    /**
     * The stack trace of the error as text.
     */
    public static String printError(Throwable error) {
        StringWriter text = new StringWriter();
        error.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    /**
     * The assist-dimension group as "flexfield:value" pairs in fseq order, joined by ";"; empty
     * when the group has none.
     */
    public static String assgrpId2String(long assgrpId) {
        return DB.query(DBRoute.of("gl"), "select fflexfield, fvalue from t_gl_assgrp where fid = ? order by fseq",
                new Object[] {assgrpId}, rs -> {
                    StringJoiner text = new StringJoiner(";");
                    while (rs.next()) {
                        text.add(rs.getString(1) + ":" + rs.getString(2));
                    }
                    return text.toString();
                });
    }

    /**
     * The effective date that marks an initial reciprocal row.
     */
    public static Date getInitBeginDate() {
        return new GregorianCalendar(1900, 0, 1).getTime();
    }
}
