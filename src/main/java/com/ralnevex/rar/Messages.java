/*
 * Turns a numeric message id, plus string and integer arguments, into display text. The id is
 * treated as an ordinal into the enum's declared order, which getItem resolves through a cached
 * values() array. getMsgStr then picks a template via StrF.st and fills it with String.format from
 * fixed slots of the str and num arrays. Constants fall into error, message, wait and event
 * blocks, and the last three each open with a FIRST marker; a final INSTANCE constant is the
 * receiver handed out by getInstance.
 */
package com.ralnevex.rar;

/**
 * Declaration order is part of the contract because getMsgStr receives ordinals: UIERROR_SYSERRMSG
 * is id 0, UIMSG_FIRST is 99, UIWAIT_FIRST 125, UIEVENT_FIRST 129 and INSTANCE 149. Inserting,
 * removing or reordering a constant shifts every later id.
 */
public enum Messages {
	UIERROR_SYSERRMSG,
	UIERROR_GENERALERRMSG,
	UIERROR_INCERRCOUNT,
	UIERROR_CHECKSUM,
	UIERROR_CHECKSUMENC,
	UIERROR_CHECKSUMPACKED,
	UIERROR_BADPSW,
	UIERROR_MEMORY,
	UIERROR_FILEOPEN,
	UIERROR_FILECREATE,
	UIERROR_FILECLOSE,
	UIERROR_FILESEEK,
	UIERROR_FILEREAD,
	UIERROR_FILEWRITE,
	UIERROR_FILEDELETE,
	UIERROR_RECYCLEFAILED,
	UIERROR_FILERENAME,
	UIERROR_FILEATTR,
	UIERROR_FILECOPY,
	UIERROR_FILECOPYHINT,
	UIERROR_DIRCREATE,
	UIERROR_SLINKCREATE,
	UIERROR_HLINKCREATE,
	UIERROR_NOLINKTARGET,
	UIERROR_NEEDADMIN,
	UIERROR_ARCBROKEN,
	UIERROR_HEADERBROKEN,
	UIERROR_MHEADERBROKEN,
	UIERROR_FHEADERBROKEN,
	UIERROR_SUBHEADERBROKEN,
	UIERROR_SUBHEADERUNKNOWN,
	UIERROR_SUBHEADERDATABROKEN,
	UIERROR_RRDAMAGED,
	UIERROR_UNKNOWNMETHOD,
	UIERROR_UNKNOWNENCMETHOD,
	UIERROR_RENAMING,
	UIERROR_NEWERRAR,
	UIERROR_NOTSFX,
	UIERROR_OLDTOSFX,
	UIERROR_WRONGSFXVER,
	UIERROR_HEADENCMISMATCH,
	UIERROR_DICTOUTMEM,
	UIERROR_USESMALLERDICT,
	UIERROR_MODIFYUNKNOWN,
	UIERROR_MODIFYOLD,
	UIERROR_MODIFYLOCKED,
	UIERROR_MODIFYVOLUME,
	UIERROR_NOTVOLUME,
	UIERROR_NOTFIRSTVOLUME,
	UIERROR_RECVOLLIMIT,
	UIERROR_RECVOLDIFFSETS,
	UIERROR_RECVOLALLEXIST,
	UIERROR_RECVOLFOUND,
	UIERROR_RECONSTRUCTING,
	UIERROR_RECVOLCANNOTFIX,
	UIERROR_OPFAILED,
	UIERROR_UNEXPEOF,
	UIERROR_BADARCHIVE,
	UIERROR_CMTBROKEN,
	UIERROR_INVALIDNAME,
	UIERROR_NEWRARFORMAT,
	UIERROR_NOTSUPPORTED,
	UIERROR_ENCRNOTSUPPORTED,
	UIERROR_RARZIPONLY,
	UIERROR_REPAIROLDFORMAT,
	UIERROR_NOFILESREPAIRED,
	UIERROR_NOFILESTOADD,
	UIERROR_NOFILESTODELETE,
	UIERROR_NOFILESTOEXTRACT,
	UIERROR_MISSINGVOL,
	UIERROR_NEEDPREVVOL,
	UIERROR_UNKNOWNEXTRA,
	UIERROR_CORRUPTEXTRA,
	UIERROR_NTFSREQUIRED,
	UIERROR_ZIPVOLSFX,
	UIERROR_FILERO,
	UIERROR_TOOLARGESFX,
	UIERROR_NOZIPSFX,
	UIERROR_EMAIL,
	UIERROR_ACLGET,
	UIERROR_ACLBROKEN,
	UIERROR_ACLUNKNOWN,
	UIERROR_ACLSET,
	UIERROR_STREAMBROKEN,
	UIERROR_STREAMUNKNOWN,
	UIERROR_INCOMPATSWITCH,
	UIERROR_PATHTOOLONG,
	UIERROR_DIRSCAN,
	UIERROR_UOWNERGET,
	UIERROR_UOWNERBROKEN,
	UIERROR_UOWNERGETOWNERID,
	UIERROR_UOWNERGETGROUPID,
	UIERROR_UOWNERSET,
	UIERROR_ULINKREAD,
	UIERROR_ULINKEXIST,
	UIERROR_OPENPRESERVEATIME,
	UIERROR_READERRTRUNCATED,
	UIERROR_READERRCOUNT,
	UIERROR_DIRNAMEEXISTS,

	/**
	 * Marker opening the message block at ordinal 99. It has no case in getMsgStr, so its id
	 * yields null through the default branch.
	 */
	UIMSG_FIRST,
	UIMSG_STRING,
	UIMSG_BUILD,
	UIMSG_RRSEARCH,
	UIMSG_ANALYZEFILEDATA,
	UIMSG_RRFOUND,
	UIMSG_RRNOTFOUND,
	UIMSG_RRDAMAGED,
	UIMSG_BLOCKSRECOVERED,
	UIMSG_COPYINGDATA,
	UIMSG_AREADAMAGED,
	UIMSG_SECTORDAMAGED,
	UIMSG_SECTORRECOVERED,
	UIMSG_SECTORNOTRECOVERED,
	UIMSG_FOUND,
	UIMSG_CORRECTINGNAME,
	UIMSG_BADARCHIVE,
	UIMSG_CREATING,
	UIMSG_RENAMING,
	UIMSG_RECVOLCALCCHECKSUM,
	UIMSG_RECVOLFOUND,
	UIMSG_RECVOLMISSING,
	UIMSG_MISSINGVOL,
	UIMSG_RECONSTRUCTING,
	UIMSG_CHECKSUM,
	UIMSG_FAT32SIZE,

	/**
	 * Wait block starts at ordinal 125. UIWAIT_FIRST has an empty case and returns null.
	 */
	UIWAIT_FIRST,
	UIWAIT_DISKFULLNEXT,
	UIWAIT_FCREATEERROR,
	UIWAIT_BADPSW,

	/**
	 * Event block starts at ordinal 129. UIEVENT_FIRST returns null, and several events below,
	 * such as UIEVENT_CLEARATTRSTART and UIEVENT_NEWARCHIVE, have no case and also return null.
	 */
	UIEVENT_FIRST,
	UIEVENT_SEARCHDUPFILESSTART,
	UIEVENT_SEARCHDUPFILESEND,
	UIEVENT_CLEARATTRSTART,
	UIEVENT_CLEARATTRFILE,
	UIEVENT_DELADDEDSTART,
	UIEVENT_DELADDEDFILE,
	UIEVENT_FILESFOUND,
	UIEVENT_ERASEDISK,
	UIEVENT_FILESUMSTART,
	UIEVENT_FILESUMPROGRESS,
	UIEVENT_FILESUMEND,
	UIEVENT_PROTECTSTART,
	UIEVENT_PROTECTEND,
	UIEVENT_TESTADDEDSTART,
	UIEVENT_TESTADDEDEND,
	UIEVENT_RRTESTINGSTART,
	UIEVENT_RRTESTINGEND,
	UIEVENT_NEWARCHIVE,
	UIEVENT_NEWREVFILE,

	/**
	 * INSTANCE holds the last ordinal, 149, so getItem resolves ids 0 to 149. Used as an id, it
	 * matches no case and produces null.
	 */
	INSTANCE;

	/**
	 * getMsgStr reads only static state and its own arguments, so the returned constant serves
	 * only as a receiver for calls.
	 */
	public static Messages getInstance() {
		return INSTANCE;
	}

	/**
	 * Filled once during class initialization, after all constants exist, so getItem can index by
	 * ordinal without values() copying the array on each call.
	 */
	private static Messages[] msgArray = Messages.values();

	/**
	 * Maps an ordinal to its constant: 0 gives UIERROR_SYSERRMSG, and 150 or more gives null. A
	 * negative index is not checked and throws ArrayIndexOutOfBoundsException.
	 */
	Messages getItem(int i) {
		return (i >= msgArray.length) ?  null : msgArray[i];
	}

	/**
	 * Public and non-final, so reassigning it changes the text of UIERROR_SYSERRMSG,
	 * UIMSG_SECTORRECOVERED and UIMSG_SECTORNOTRECOVERED, the three cases that prepend it.
	 */
	public static String SYS_ERR_PREFIX = "\u2022 ";

	/**
	 * Each case reads fixed positions from str and num, so callers must pass arrays long enough
	 * for that id, for example three strings for UIERROR_FILERENAME or three ints for
	 * UIMSG_AREADAMAGED. A shorter array throws ArrayIndexOutOfBoundsException, while an id that
	 * reads no arguments works with null arrays.
	 */
	public String getMsgStr(int id, String[] str, int[] num) {
		String result = null;

		// Switching on a null enum throws NullPointerException, so an id past the last ordinal
		// fails here instead of reaching the default branch.
		switch (getItem(id)) {
		case UIERROR_SYSERRMSG :
			result = SYS_ERR_PREFIX + str[0];
			break;
		case UIERROR_GENERALERRMSG :
			result = "! "+str[0];
			break;
		// No text is built for this id. The empty case leaves result null, the same as an id
		// without a case.
		case UIERROR_INCERRCOUNT :
			break;
		// Reads str[1], while UIMSG_CHECKSUM fills the same template from str[0]. The two ids
		// differ only in which slot holds the argument.
		case UIERROR_CHECKSUM:
			result = String.format(StrF.st(R.string.error_checksum), str[1]);
			break;
		case UIERROR_CHECKSUMENC :
			result = String.format(StrF.st(R.string.error_checksum_enc), str[1]);
			break;
		case UIERROR_CHECKSUMPACKED:
			result = String.format(StrF.st(R.string.error_checksum_packed), str[0]);
			break;
		case UIERROR_BADPSW :
			result = String.format(StrF.st(R.string.error_bad_psw), str[1]);
			break;
		case UIERROR_MEMORY :
			result = StrF.st(R.string.error_out_of_memory);
			break;
		case UIERROR_FILEOPEN :
			result = String.format(StrF.st(R.string.error_file_open), str[1]);
			break;
		case UIERROR_FILECREATE:
			result = String.format(StrF.st(R.string.error_file_create), str[1]);
			break;
		case UIERROR_FILECLOSE:
			result = String.format(StrF.st(R.string.error_file_close), str[0]);
			break;
		case UIERROR_FILESEEK:
			result = String.format(StrF.st(R.string.error_file_seek), str[0]);
			break;
		case UIERROR_FILEREAD:
			result = String.format(StrF.st(R.string.error_file_read), str[1]);
			break;
		case UIERROR_FILEWRITE:
			result = String.format(StrF.st(R.string.error_file_write), str[1]);
			break;
		case UIERROR_FILEDELETE:
			result = String.format(StrF.st(R.string.error_file_delete), str[1]);
			break;
		case UIERROR_FILERENAME:
			// str[1] and str[2] go into the template in that order, so str needs at least three
			// elements.
			result = String.format(StrF.st(R.string.error_file_rename), str[1], str[2]);
			break;
		// Like UIERROR_INCERRCOUNT, this case builds nothing and returns null.
		case UIERROR_FILEATTR:
			break;
		case UIERROR_FILECOPY:
			result = String.format(StrF.st(R.string.error_file_copy), str[1], str[2]);
			break;
		case UIERROR_FILECOPYHINT:
			result = StrF.st(R.string.error_file_copy_hint);
			break;
		case UIERROR_DIRCREATE:
			result = String.format(StrF.st(R.string.error_folder_create), str[1]);
			break;
		case UIERROR_SLINKCREATE:
			result = String.format(StrF.st(R.string.error_symlink_create), str[1]);
			break;
		case UIERROR_HLINKCREATE:
			result = String.format(StrF.st(R.string.error_hardlink_create), str[0]);
			break;
		case UIERROR_ARCBROKEN :
			result = String.format(StrF.st(R.string.error_arc_broken), str[0]);
			break;
		case UIERROR_HEADERBROKEN :
			result = StrF.st(R.string.error_header_broken);
			break;
		case UIERROR_MHEADERBROKEN :
			result = StrF.st(R.string.error_main_header_broken);
			break;
		case UIERROR_FHEADERBROKEN :
			result = StrF.st(R.string.error_file_header_broken);
			break;
		case UIERROR_SUBHEADERBROKEN :
			result = StrF.st(R.string.error_subheader_broken);
			break;
		case UIERROR_SUBHEADERUNKNOWN :
			result = StrF.st(R.string.error_subheader_unknown);
			break;
		case UIERROR_SUBHEADERDATABROKEN:
			result = String.format(StrF.st(R.string.error_subheader_data_broken), str[1]);
			break;
		case UIERROR_RRDAMAGED :
			result = StrF.st(R.string.error_rr_broken);
			break;
		case UIERROR_UNKNOWNMETHOD :
			result = String.format(StrF.st(R.string.error_unknown_method), str[1]);
			break;
		case UIERROR_UNKNOWNENCMETHOD :
			result = String.format(StrF.st(R.string.error_unknown_enc_method), str[1]);
			break;
		// Shares the msg_renaming template with UIMSG_RENAMING, but takes its two names from
		// str[1] and str[2] instead of str[0] and str[1].
		case UIERROR_RENAMING :
			result = String.format(StrF.st(R.string.msg_renaming), str[1], str[2]);
			break;
		case UIERROR_NEWERRAR :
			result = StrF.st(R.string.error_newer_rar);
			break;
		case UIERROR_HEADENCMISMATCH:
			result = StrF.st(R.string.error_already_enc);
			break;
		case UIERROR_DICTOUTMEM:
			// Takes integers from num, not str; num[0] and num[1] fill the template in order.
			result = String.format(StrF.st(R.string.error_dict_memory), num[0], num[1]);
			break;
		case UIERROR_USESMALLERDICT:
			result = StrF.st(R.string.error_use_smaller_dict);
			break;
		case UIERROR_MODIFYUNKNOWN:
			result = String.format(StrF.st(R.string.error_modify_unknown), str[1]);
			break;
		case UIERROR_MODIFYOLD:
			result = String.format(StrF.st(R.string.error_modify_old), str[0]);
			break;
		case UIERROR_MODIFYLOCKED:
			result = String.format(StrF.st(R.string.error_modify_locked), str[0]);
			break;
		case UIERROR_MODIFYVOLUME:
			result = String.format(StrF.st(R.string.error_modify_volume), str[0]);
			break;
		case UIERROR_NOTVOLUME:
			result = String.format(StrF.st(R.string.error_not_volume), str[0]);
			break;
		case UIERROR_NOTFIRSTVOLUME:
			result = String.format(StrF.st(R.string.error_not_first_volume), str[0]);
			break;
		case UIERROR_RECVOLLIMIT:
			result = String.format(StrF.st(R.string.error_recvol_limit), num[0]);
			break;
		case UIERROR_RECVOLDIFFSETS:
			result = String.format(StrF.st(R.string.error_recvol_diffsets), str[0], str[1]);
			break;
		case UIERROR_RECVOLALLEXIST:
			result = StrF.st(R.string.error_nothing_to_reconstruct);
			break;
		// Same template as UIMSG_RECVOLFOUND, filled from num[0].
		case UIERROR_RECVOLFOUND :
			result = String.format(StrF.st(R.string.msg_recvol_found), num[0]);
			break;
		case UIERROR_RECONSTRUCTING:
			result = StrF.st(R.string.msg_reconstructing);
			break;
		case UIERROR_RECVOLCANNOTFIX:
			result = StrF.st(R.string.error_reconst_impossible);
			break;
		case UIERROR_OPFAILED:
			result = StrF.st(R.string.error_operation_failed);
			break;
		case UIERROR_UNEXPEOF:
			result = StrF.st(R.string.error_unexp_eof);
			break;
		case UIERROR_BADARCHIVE :
			result = String.format(StrF.st(R.string.error_bad_archive), str[0]);
			break;
		case UIERROR_CMTBROKEN :
			result = StrF.st(R.string.error_cmt_broken);
			break;
		case UIERROR_INVALIDNAME:
			result = String.format(StrF.st(R.string.error_invalid_name), str[1]);
			break;
		case UIERROR_NEWRARFORMAT :
			result = StrF.st(R.string.error_new_rar_format);
			break;
		case UIERROR_NOTSUPPORTED:
			result = String.format(StrF.st(R.string.error_not_supported), str[1]);
			break;
		case UIERROR_ENCRNOTSUPPORTED:
			result = String.format(StrF.st(R.string.error_encryption_not_supported), str[1]);
			break;
		case UIERROR_RARZIPONLY:
			result = StrF.st(R.string.error_rar_zip_only);
			break;
		case UIERROR_REPAIROLDFORMAT:
			result = StrF.st(R.string.error_repair_old_format);
			break;
		case UIERROR_NOFILESREPAIRED:
			result = StrF.st(R.string.error_no_files_repaired);
			break;
		case UIERROR_NOFILESTOADD:
			result = StrF.st(R.string.error_no_files_to_add);
			break;
		case UIERROR_NOFILESTODELETE:
			result = StrF.st(R.string.error_no_files_to_delete);
			break;
		case UIERROR_NOFILESTOEXTRACT:
			result = StrF.st(R.string.error_no_files_to_extract);
			break;
		case UIERROR_MISSINGVOL:
			result = String.format(StrF.st(R.string.error_missing_vol), str[0]);
			break;
		case UIERROR_NEEDPREVVOL:
			result = String.format(StrF.st(R.string.error_need_prev_vol), str[1]);
			break;
		case UIERROR_UNKNOWNEXTRA:
			result = String.format(StrF.st(R.string.error_unknown_extra), str[1]);
			break;
		case UIERROR_CORRUPTEXTRA:
			result = String.format(StrF.st(R.string.error_corrupt_extra), str[1], str[2]);
			break;
		case UIERROR_PATHTOOLONG:
			// The three strings are joined into one argument before formatting, so "dir/", "sub/"
			// and "file" are shown as dir/sub/file. A null element appears as the text null.
			result = String.format(StrF.st(R.string.error_path_too_long), str[0]+str[1]+str[2]);
			break;
		case UIERROR_DIRSCAN:
			result = String.format(StrF.st(R.string.error_dir_scan), str[0]);
			break;
		// Passes str[0] through unchanged, with no template or prefix.
		case UIMSG_STRING :
			result = str[0];
			break;
		case UIMSG_BUILD:
			result = String.format(StrF.st(R.string.msg_building), str[0]);
			break;
		case UIMSG_RRSEARCH :
			result = StrF.st(R.string.msg_rr_search);
			break;
		case UIMSG_ANALYZEFILEDATA :
			result = StrF.st(R.string.msg_analyze_file_data);
			break;
		case UIMSG_RRFOUND :
			result = StrF.st(R.string.msg_rr_found);
			break;
		case UIMSG_RRNOTFOUND :
			result = StrF.st(R.string.msg_rr_not_found);
			break;
		case UIMSG_RRDAMAGED :
			result = StrF.st(R.string.error_rr_broken);
			break;
		case UIMSG_BLOCKSRECOVERED:
			result = String.format(StrF.st(R.string.msg_blocks_recovered), num[0], num[1]);
			break;
		case UIMSG_COPYINGDATA:
			result = StrF.st(R.string.msg_copying_data);
			break;
		case UIMSG_AREADAMAGED:
			// Three integers from num fill the template in order, the same layout
			// UIMSG_SECTORDAMAGED uses.
			result = String.format(StrF.st(R.string.msg_area_damaged), num[0], num[1], num[2]);
			break;
		case UIMSG_SECTORDAMAGED:
			result = String.format(StrF.st(R.string.msg_sector_damaged), num[0], num[1], num[2]);
			break;
		case UIMSG_SECTORRECOVERED:
			result = SYS_ERR_PREFIX + StrF.st(R.string.msg_sector_recovered);
			break;
		case UIMSG_SECTORNOTRECOVERED:
			result = SYS_ERR_PREFIX + StrF.st(R.string.msg_sector_not_recovered);
			break;
		case UIMSG_FOUND:
			result = String.format(StrF.st(R.string.msg_found), str[0]);
			break;
		case UIMSG_CORRECTINGNAME:
			result = StrF.st(R.string.msg_correcting_name);
			break;
		// Produces the same text as UIERROR_BADARCHIVE for the same str[0].
		case UIMSG_BADARCHIVE:
			result = String.format(StrF.st(R.string.error_bad_archive), str[0]);
			break;
		case UIMSG_CREATING:
			result = String.format(StrF.st(R.string.msg_creating), str[0]);
			break;
		case UIMSG_RENAMING:
			result = String.format(StrF.st(R.string.msg_renaming), str[0], str[1]);
			break;
		case UIMSG_RECVOLCALCCHECKSUM:
			result = StrF.st(R.string.msg_recvol_calc_checksum);
			break;
		case UIMSG_RECVOLFOUND :
			result = String.format(StrF.st(R.string.msg_recvol_found), num[0]);
			break;
		case UIMSG_RECVOLMISSING :
			result = String.format(StrF.st(R.string.msg_recvol_missing), num[0]);
			break;
		case UIMSG_MISSINGVOL :
			result = String.format(StrF.st(R.string.msg_cannot_find_volume), str[0]);
			break;
		case UIMSG_RECONSTRUCTING:
			result = StrF.st(R.string.msg_reconstructing);
			break;
		case UIMSG_CHECKSUM :
			result = String.format(StrF.st(R.string.error_checksum), str[0]);
			break;

		case UIWAIT_FIRST:
			break;
		case UIWAIT_DISKFULLNEXT:
			result = StrF.st(R.string.msg_media_full_next);
			break;
		case UIWAIT_FCREATEERROR:
			result = String.format(StrF.st(R.string.error_file_create), str[0]);
			break;
		case UIWAIT_BADPSW :
			// Prefers str[1] and falls back to str[0] only when str[1] is null. str still needs at
			// least two elements, even when only str[0] is set.
			result = String.format(StrF.st(R.string.error_bad_psw), str[1] != null ? str[1] : str[0]);
			break;

		case  UIEVENT_FIRST:
			break;
		case UIEVENT_SEARCHDUPFILESSTART:
			result = StrF.st(R.string.msg_search_duplicate_files);
			break;
		case UIEVENT_SEARCHDUPFILESEND:
			// End-of-phase events return an empty string rather than the null returned for ids
			// that have no case.
			result = "";
			break;
		case UIEVENT_DELADDEDSTART :
			result = StrF.st(R.string.deleting);
			break;
		// The name in str[0] is returned as is.
		case UIEVENT_DELADDEDFILE:
			result = str[0];
			break;
		case UIEVENT_FILESFOUND:
			result = String.format(StrF.st(R.string.msg_files_found), num[0]);
			break;
		case UIEVENT_FILESUMSTART:
			result = "";
			break;
		case UIEVENT_FILESUMPROGRESS:
			result = String.format(StrF.st(R.string.msg_calc_checksum), num[0]);
			break;
		case UIEVENT_FILESUMEND:
			result = "";
			break;
		case UIEVENT_PROTECTSTART:
			result = StrF.st(R.string.rr_adding);
			break;
		case UIEVENT_PROTECTEND:
			result = "";
			break;
		case UIEVENT_TESTADDEDSTART:
			result = "";
			break;
		case UIEVENT_TESTADDEDEND:
			result = "";
			break;
		case UIEVENT_RRTESTINGSTART:
			result = StrF.st(R.string.rr_testing);
			break;
		case UIEVENT_RRTESTINGEND:
			result = "";
			break;
		// Reached by any constant without its own case, such as UIERROR_RECYCLEFAILED,
		// UIERROR_NEEDADMIN, UIMSG_FIRST or INSTANCE.
		default :
			result = null;
			break;
		}

		// null comes back for ids whose case assigns nothing or that fall to the default branch.
		return result;
	}

}
