/*
 * Code item of type 1002 that holds a string and saves and loads it in a tab-separated form. The
 * setters never leave the text null. save appends a tab when the buffer is non-empty, then the
 * type code, a tab and the URL-encoded UTF-8 text. load expects that type code before decoding the
 * next token.
 */
package app.runtime;

import com.velritix.basiccore.Run;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class StringItem extends CodeItem {
    public String text;

    public StringItem(boolean keepFile, String text) {
        super(1002, keepFile);
        this.text = new String();
        setText(text);
    }

    public StringItem(boolean keepFile, StringBuilder b) {
        super(1002, keepFile);
        this.text = new String();
        setTextFrom(b);
    }

    public void setText(String text) {
        this.text = text != null ? text : new String();
    }

    public void setTextFrom(StringBuilder b) {
        this.text = b != null ? b.toString() : new String();
    }

    public String getText() {
        // Repairs a null written directly to the public field.
        if (this.text == null) {
            this.text = new String();
        }
        return this.text;
    }

    @Override
    public StringBuilder save(StringBuilder b) {
        if (b.length() > 0) {
            b.append('\t');
        }
        try {
            ExpressionBuilder.appendCode(b, 1002);
            b.append('\t');
            // URL encoding keeps tabs and spaces out of the saved token, so "a b\tc" is saved as
            // "a+b%09c".
            b.append(URLEncoder.encode(getText().toString(), "UTF-8"));
        } catch (Exception e) {
            Run.reportError(ErrorCode.ERR_SAVECODEFORMATERROR, e.getMessage());
        } catch (Error err) {
            Run.reportError(ErrorCode.ERR_OUTOFMEMORY, null);
        }
        return b;
    }

    @Override
    public void load(ExpressionBuilder e) {
        // The type code is read first. On a mismatch the text token is left unread and the text is
        // unchanged.
        if (e.nextInt() != 1002) {
            Run.reportError(ErrorCode.ERR_LOADCODEERROR_STR, null);
        } else {
            try {
                setTextFrom(new StringBuilder(URLDecoder.decode(e.nextToken().toString(), "UTF-8")));
            } catch (Exception ex) {
                Run.reportError(ErrorCode.ERR_LOADCODEERROR_STR_DECODE, ex.getMessage());
            } catch (Error err) {
                Run.reportError(ErrorCode.ERR_OUTOFMEMORY, null);
            }
        }
    }
}
