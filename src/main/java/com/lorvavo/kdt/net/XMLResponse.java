/*
 * Names the numeric STATE codes a server answer carries and turns each one into a fixed Chinese
 * message for display. The constants are grouped by their tens digit, so state / 10 gives the
 * group: 31 / 10 = 3 is a verification-code error and 22 / 10 = 2 a login error. getReasonPhrase
 * maps one code to its text and keeps no state of its own.
 */
package com.lorvavo.kdt.net;

/**
 * 服务器应答中STATE的取值及其说明。
 * 1x 请求格式错误, 2x 登录/令牌错误, 3x 验证码错误, 4x 业务错误, 49 服务器自带说明(见PHRASE), 5x 服务器错误。
 */
public class XMLResponse {

	/** 没有STATE或STATE不是数字 */
	public static final int NO_STATE = -1;

	/** 成功 */
	public static final int OK = 99;

	// 1x 请求格式
	public static final int BAD_REQUEST = 10;
	public static final int UNKNOWN_REQUEST_TYPE = 11;
	public static final int BAD_APP_KEY = 12;
	public static final int MISSING_PARAM = 13;
	public static final int BAD_PARAM = 14;

	// 2x 登录与令牌
	public static final int NO_SUCH_USER = 20;
	public static final int WRONG_PASSWORD = 21;
	public static final int BAD_TOKEN = 22;
	public static final int USER_EXISTS = 23;
	public static final int WRONG_OLD_PASSWORD = 24;
	public static final int PHONE_BOUND = 25;

	// 3x 验证码
	public static final int BAD_CODE = 30;
	public static final int CODE_EXPIRED = 31;
	public static final int CODE_TOO_OFTEN = 32;

	// 4x 业务
	public static final int NOT_FOUND = 40;
	public static final int ORDER_STATE_ERROR = 41;
	public static final int ALREADY_COMMENTED = 42;
	public static final int NO_PERMISSION = 43;
	public static final int ALREADY_EXISTS = 44;

	/** 说明由服务器在PHRASE中给出 */
	public static final int SERVER_PHRASE = 49;

	// 5x 服务器
	public static final int SERVER_ERROR = 50;

	/**
	 * Any code without its own case falls to the default unknown-error text; this includes
	 * NO_STATE and an unlisted value inside a known group, such as 15. For SERVER_PHRASE it
	 * returns only a generic label, because the real explanation is the answer's PHRASE text,
	 * which this method never sees.
	 */
	public static String getReasonPhrase(int state) {
		switch (state) {
		case OK:
			return "成功";
		case BAD_REQUEST:
			return "请求格式错误";
		case UNKNOWN_REQUEST_TYPE:
			return "不支持的请求类型";
		case BAD_APP_KEY:
			return "应用认证失败";
		case MISSING_PARAM:
			return "缺少必要参数";
		case BAD_PARAM:
			return "参数格式错误";
		case NO_SUCH_USER:
			return "用户不存在";
		case WRONG_PASSWORD:
			return "密码错误";
		case BAD_TOKEN:
			return "登录已失效,请重新登录";
		case USER_EXISTS:
			return "该手机号已注册";
		case WRONG_OLD_PASSWORD:
			return "原密码错误";
		case PHONE_BOUND:
			return "该手机号已绑定其他账号";
		case BAD_CODE:
			return "验证码错误";
		case CODE_EXPIRED:
			return "验证码已过期,请重新获取";
		case CODE_TOO_OFTEN:
			return "验证码发送过于频繁,请稍后再试";
		case NOT_FOUND:
			return "数据不存在";
		case ORDER_STATE_ERROR:
			return "订单当前状态不允许此操作";
		case ALREADY_COMMENTED:
			return "该订单已评价";
		case NO_PERMISSION:
			return "无权进行此操作";
		case ALREADY_EXISTS:
			return "数据已存在";
		case SERVER_PHRASE:
			return "服务器消息";
		case SERVER_ERROR:
			return "服务器内部错误";
		default:
			return "未知错误";
		}
	}
}
