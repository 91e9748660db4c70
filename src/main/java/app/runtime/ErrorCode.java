/*
 * Each constant holds a string resource id, so Run.reportError can record the code and print its
 * message straight through getString. The ERR_ codes are run errors; the lower-case ones are
 * camera status and failure messages.
 */
package app.runtime;

import com.evtetra.barm.R;

/**
 * Error codes of the runtime and the messages that AutomaticCamera shows. Each is the id of its
 * message string, so it is never 0 (0 is success).
 */
public class ErrorCode {
    /**
     * File errors: opening, reading, writing, closing, finding and deleting files and folders.
     */
    public static final int ERR_FILEALREADYOPEN = R.string.err_filealreadyopen;
    public static final int ERR_FILEOPENWRITE = R.string.err_fileopenwrite;
    public static final int ERR_INVALIDFILEMODE = R.string.err_invalidfilemode;
    public static final int ERR_FILEOPENAPPEND = R.string.err_fileopenappend;
    public static final int ERR_INVALIDFILENAMEREAD = R.string.err_invalidfilenameread;
    public static final int ERR_FILEOPENREAD = R.string.err_fileopenread;
    public static final int ERR_FILECLOSE = R.string.err_fileclose;
    public static final int ERR_FILENOTREAD = R.string.err_filenotread;
    public static final int ERR_FILEREADING = R.string.err_filereading;
    public static final int ERR_FILENOTWRITE = R.string.err_filenotwrite;
    public static final int ERR_FILEWRITING = R.string.err_filewriting;
    public static final int ERR_FILENOTFOUND = R.string.err_filenotfound;
    public static final int ERR_FILEDELETESECURITY = R.string.err_filedeletesecurity;
    public static final int ERR_FILEDIRECTORYNODELETE = R.string.err_filedirectorynodelete;
    public static final int ERR_FILEDELDIRSECURITY = R.string.err_filedeldirsecurity;
    public static final int ERR_OUTOFMEMORY = R.string.err_outofmemory;
    /**
     * Errors from saving program code and from loading it back.
     */
    public static final int ERR_SAVECODEFORMATERROR = R.string.err_savecodeformaterror;
    public static final int ERR_LOADCODEERROR_STR = R.string.err_loadcodeerror_str;
    public static final int ERR_LOADCODEERROR_STR_DECODE = R.string.err_loadcodeerror_str_decode;
    /**
     * Run reports it with the whole statement as detail.
     */
    public static final int ERR_SYNTAX = R.string.err_syntax;
    /**
     * Run gives the variable's name, or the index when valueAt goes past the list.
     */
    public static final int ERR_UNKNOWNVARIABLE = R.string.err_unknownvariable;
    /**
     * Run gives the detail as name[index], as in "A[5]".
     */
    public static final int ERR_INDEX = R.string.err_index;
    public static final int ERR_TYPE = R.string.err_type;
    /**
     * Raised by Run.toIntChecked with the number that did not fit.
     */
    public static final int ERR_INTRANGE = R.string.err_intrange;
    /**
     * Carries the message of the IOException that stopped the data zip.
     */
    public static final int ERR_UNPACK = R.string.err_unpack;

    /**
     * Camera messages, with their ids used in the same way as the codes above.
     */
    public static final int photo_saved = R.string.photo_saved;
    public static final int error_saving_photo = R.string.error_saving_photo;
    public static final int taking_photo = R.string.taking_photo;
    public static final int could_not_open_camera = R.string.could_not_open_camera;
    public static final int bad_camera_parameters = R.string.bad_camera_parameters;
    public static final int error_camera_preview = R.string.error_camera_preview;
}
