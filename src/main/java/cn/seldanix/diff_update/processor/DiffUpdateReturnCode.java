package cn.seldanix.diff_update.processor;

import android.content.Context;

import cn.seldanix.diff_update.R;

/**
 * A class for diff update return code.
 *
 * @see cn.seldanix.diff_update.processor.DiffUpdateEx
 */

public class DiffUpdateReturnCode {

	/**
	 * Return code.
	 */
    public static enum RetCode {
    	// normal status, a little different from the error codes
    	RETCODE_STAT_Latest,
        RETCODE_STAT_UpdateDone,   
        RETCODE_STAT_FromExternal, // libraries from external
        RETCODE_STAT_HasUpdatedData, // already updated
        RETCODE_STAT_SilentUpdate, // silent update
        RETCODE_STAT_NoNeedUpdate, // no need update
        RETCODE_STAT_ForDebug,		// current version is for debug
    	
        // normal situation
    	RETCODE_NoError,
    	
        // error code
        RETCODE_ERR_Unknown,     // unknown error
        RETCODE_ERR_InvalidArgus,// invalid arguments
        RETCODE_ERR_ParseXml,    // fail to parse xml
        RETCODE_ERR_XmlFormat,   // wrong format
        RETCODE_ERR_VersionMatch, // no proper version
        RETCODE_ERR_GetPatchApp, // cannot get patch application
        RETCODE_ERR_IO,          // io error
        RETCODE_ERR_Network,     // network error
        RETCODE_ERR_MD5Check,    // MD5 check error

        RETCODE_ERR_Permission,  // permission error

        RETCODE_ERR_Exception,   // can not run program exception

        RETCODE_FATAL,
    };
    
    /**
     * Maps each code to its localized message; codes without an explicit case fall back to the
     * unknown-error string.
     */
    public static String convertRetCode(Context context, RetCode retval) {
    	
    	// Every path through the switch assigns a real resource id, so -1 never reaches
    	// getString().
    	int info_id = -1;
    	
    	// A null retval throws NullPointerException here, since switching on an enum dereferences
    	// it.
    	switch (retval) {
    	// normal status, a little different from the error codes
    	case RETCODE_STAT_Latest:
    		info_id = R.string.returncode_stat_latest;
    		break;
    	case RETCODE_STAT_UpdateDone:   
    		info_id = R.string.returncode_stat_updatedone;
    		break;
    	case RETCODE_STAT_FromExternal:
    		info_id = R.string.returncode_stat_from_external;
    		break;
    	case RETCODE_STAT_HasUpdatedData:
    		info_id = R.string.returncode_stat_has_updatedata;
    		break;
    	case RETCODE_STAT_SilentUpdate:
    		info_id = R.string.returncode_stat_silent_update;
    		break;
    	case RETCODE_STAT_NoNeedUpdate:
    		info_id = R.string.returncode_stat_noneed_update;
    		break;
    	case RETCODE_STAT_ForDebug:
    		info_id = R.string.returncode_stat_for_debug;
    		break;
    		
    	// normal situation
    	case RETCODE_NoError:
    		info_id = R.string.returncode_noerror;
    		break;
    		
        // error code
    	case RETCODE_ERR_Unknown:     // unknown error
    		info_id = R.string.returncode_err_unknown;
    		break;
        case RETCODE_ERR_InvalidArgus:// invalid arguments
        	info_id = R.string.returncode_err_invalid_argus;
        	break;
        case RETCODE_ERR_ParseXml:    // fail to parse xml
        	info_id = R.string.returncode_err_parsexml;
        	break;
        case RETCODE_ERR_XmlFormat:   // wrong format
        	info_id = R.string.returncode_err_xmlformat;
        	break;
        case RETCODE_ERR_VersionMatch: // no proper version
        	info_id = R.string.returncode_err_version_match;
        	break;
        case RETCODE_ERR_GetPatchApp: // cannot get patch application
        	info_id = R.string.returncode_err_get_patchapp;
        	break;
        case RETCODE_ERR_IO:          // io error
        	info_id = R.string.returncode_err_io;
        	break;
        case RETCODE_ERR_Network:     // network error
        	info_id = R.string.returncode_err_network;
        	break;
        case RETCODE_ERR_MD5Check:    // MD5 check error
        	info_id = R.string.returncode_err_md5check;
        	break;
        case RETCODE_ERR_Permission:  // permission error
        	info_id = R.string.returncode_err_permission;
        	break;
        case RETCODE_ERR_Exception:   // can not run program exception
        	info_id = R.string.returncode_err_exception;
        	break;
        case RETCODE_FATAL:
        	info_id = R.string.returncode_fatal;
        	break;
        // Only reachable if a constant is added to RetCode without a matching case here.
        default:
        	info_id = R.string.returncode_err_unknown;
        	break;
    	}
    	
    	return context.getString(info_id);
    }
}
