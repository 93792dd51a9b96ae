/*
 * Formats java.util.logging records as two lines. The first has the millisecond timestamp, the
 * thread ID in brackets and the source class. The second has the level and the message, with
 * parameters filled in. When the record carries a Throwable, its message and full stack trace
 * follow.
 */
package com.elbelio.smi.cache;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

class HitachiTraceFormatter extends Formatter {

    private final SimpleDateFormat mDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static final String mStrLineSeparator = System.getProperty("line.separator");

    public HitachiTraceFormatter() {}

    /**
     * Append exception information to the string builder
     * 
     * @param builder String bulder to use for exception
     * @param t Throwable to process
     */
    private void addException(final StringBuilder builder, Throwable t) {
        // Uses the localized message and falls back to getMessage. A message line is written only
        // when one of them is non-null, but the stack trace is always appended.
        if (null != t) {
            String msg = t.getLocalizedMessage();
            if (null == msg) {
                msg = t.getMessage();
            }
            if (null != msg) {
                builder.append(msg);
                builder.append(mStrLineSeparator);
            }
            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            t.printStackTrace(printWriter);
            builder.append(result.toString());
            builder.append(mStrLineSeparator);
        }
    }

 
    @Override
    public String format(LogRecord record) {
        StringBuilder buffer = new StringBuilder();
        // date threadID classname
        Date recordTime = new Date(record.getMillis());
        buffer.append(mDateformat.format(recordTime));
        // No space separates the bracket from the class name. For example, thread 12 logging from
        // a.B gives "... [12]a.B".
        buffer.append(" [");
        buffer.append(record.getThreadID());
        buffer.append("]");
        String srcClz = record.getSourceClassName();
        if (null != srcClz) {
            buffer.append(srcClz);
        }
        buffer.append(mStrLineSeparator);
        buffer.append(record.getLevel().toString());
        buffer.append(": ");
        String recordMessage;

        // With parameters, placeholders are filled by MessageFormat. For example, "{0} starting"
        // with ["X"] becomes "X starting". Without parameters, the raw message is used unchanged.
        Object[] params = record.getParameters();
        if (params != null) {
            recordMessage = MessageFormat.format(record.getMessage(), params);
        } else {
            recordMessage = record.getMessage();
        }

        buffer.append(recordMessage);
        buffer.append(mStrLineSeparator);
        addException(buffer, record.getThrown());

        return buffer.toString();
    }
}
