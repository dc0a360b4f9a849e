/*
 * Gathers the app's shared constants: the preferences file name, the server base URL and each
 * endpoint built from it, the image URL prefix, the robot endpoint and the image cache folder
 * name. SERVER_URL comes from a system property with a fallback, and every URL below is computed
 * from it.
 */
package cn.cyravan.utils;

/**
 * 全局常量：偏好文件名、服务器地址与各Servlet地址、图片地址、图片缓存目录。
 * The server address is a setting (system property cyravan.server), by default this machine's loopback.
 */
public class Constant {
	/** 偏好文件名 */
	public static final String SHAREPREFERENCE_CYRAVAN = "cyravan";

	/** 服务器地址 */
	public static final String SERVER_URL = System.getProperty("cyravan.server", "http://127.0.0.1:18080/cyravan/");

	/**
	 * These are fixed when Constant is loaded, so the cyravan.server property must be set before
	 * this class is first used for them to follow it.
	 */
	public static final String URL_SERVLET_LOGINSERVLET = SERVER_URL + "LoginServlet";
	public static final String URL_SERVLET_SIGNUPSERVLET = SERVER_URL + "SignupServlet";
	public static final String URL_SERVLET_SCHOOL_SERVLET = SERVER_URL + "SchoolServlet";
	public static final String URL_SERVLET_TEACHER_SERVLET = SERVER_URL + "TeacherServlet";
	public static final String URL_SERVLET_TEACHERCOMMENT_SERVLET = SERVER_URL + "TeacherCommentServlet";
	public static final String URL_SERVLET_COURSE_SERVLET = SERVER_URL + "CourseServlet";
	public static final String URL_SERVLET_PAYLOG_SERVLET = SERVER_URL + "PaylogServlet";
	public static final String URL_SERVLET_SCORE_SERVLET = SERVER_URL + "ScoreServlet";
	public static final String URL_SERVLET_INVITE_SERVLET = SERVER_URL + "InviteServlet";

	/** 图片地址前缀，后接pic_url */
	public static final String SERVER_IMAGE_URL_PATH = SERVER_URL + "images/";

	/** 在线客服机器人：GET ?info=问题，回复正文即答案 */
	public static final String URL_ROBOT = SERVER_URL + "robot";

	/** 图片缓存目录名（在应用缓存目录下） */
	public static final String BASE_IMAGE_CACHE = "imagecache";
}
