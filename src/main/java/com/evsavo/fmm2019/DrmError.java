/*
 * Defines the integer status codes for a license check, grouped by hex range. 0x0000–0x000A cover
 * the check result and request, JSON or HTTP failures. 0x01xx cover server contact, package-name
 * and UID errors. 0x02xx cover license parsing and empty market responses. 0x0300 marks signature
 * verification failure.
 */
package com.evsavo.fmm2019;

public class DrmError {

	public static final int LICENSED = 0x0000;
	public static final int NOT_LICENSED = 0x0001;
	public static final int LICENSED_OLD_KEY = 0x0002;
	public static final int ERROR_NOT_MARKET_MANAGED = 0x0003;
	public static final int ERROR_SERVER_FAILURE = 0x0004;
	public static final int ERROR_OVER_QUOTA = 0x0005;
	public static final int ERROR_NULL_LICENSE = 0x0006;
	public static final int ERROR_EMPTY_URL_LIST = 0x0007;
	public static final int ERROR_JSON_PARSE_EXCEPTION = 0x0008;
	public static final int ERROR_JSON_PUT_EXCEPTION = 0x0009;
	public static final int ERROR_HTTP_IO_EXCEPTION = 0x000A;

	public static final int ERROR_CONTACTING_SERVER = 0x0101;
	public static final int ERROR_INVALID_PACKAGE_NAME = 0x0102;
	public static final int ERROR_NON_MATCHING_UID = 0x0103;

	public static final int ERROR_LICENSE_PARSE = 0x0201;
	public static final int ERROR_LICENSE_IS_NULL = 0x0202;
	public static final int ERROR_GOOGLE_MARKET_EMPTY_RESPONSE = 0x0203;

	public static final int RSA_SIGNATURE_VERIFICATION_FAILED = 0x0300;

	/**
	 * The SVR_ codes reuse small values that overlap the first group (SVR_OK and LICENSED are both
	 * 0, SVR_ERR_INVALID_SIGNATURE and NOT_LICENSED are both 1), so a code's meaning depends on
	 * which set produced it.
	 */
	public static final int SVR_OK = 0;
	public static final int SVR_ERR_INVALID_SIGNATURE = 1;
	public static final int SVR_ERR_INVALID_LICENSE = 2;
	public static final int SVR_ERR_QUOTA_EXCEEDED = 3;
	public static final int SVR_ERR_INVALID_REQUEST = 4;
	public static final int SVR_ERR_EXCEPTION = 5;
}
