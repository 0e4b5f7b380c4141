/*
 * Names the fields, categories, events, status codes and protocol labels that log records in this
 * package use. Most members are compile-time String or int constants, which the Java compiler
 * copies into every class that reads them, so changing a value here takes effect only after those
 * callers are recompiled. The three arrays are different: their elements are computed by calls
 * into com.lanteza.util when the class is first initialized. No method or mutable state is
 * declared here beyond those array elements.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * The class holds only static members and declares no constructor, so the compiler adds a public
 * no-argument one; callers use the members through the class name.
 */
public class WMSLoggerIDs
{
	/**
	 * Each element is the return value of JSON.insert or Base64.replace, called with a string
	 * literal and an int worked out from constant arithmetic. The arithmetic is Java int
	 * arithmetic with truncating division, so 821 / 250 gives 3 and 57 - -63 gives 120. Because
	 * the calls run during class initialization, an exception from either helper would surface as
	 * ExceptionInInitializerError on first use of the class. The array reference is final, but its
	 * slots are not, so a write by any caller changes what every other caller sees.
	 */
	public static final String[] FD_ALL = { JSON.insert("{)`pbf}", 821 / 250), Base64.replace(52 + 34, ".z;8.>;2,&"),
			Base64.replace(56 - 12, "hlzj"), Base64.replace(80 + 106, "nrqx"), JSON.insert("94", 110 - 33),
			JSON.insert("d0}k8", 30 - -30), Base64.replace(654 / 187, "{)snh{}"), Base64.replace(-24 - 37, ";i$67"),
			Base64.replace(-65 - 7, "`4{kltpl4"), Base64.replace(113 - 26, "4u0*"), JSON.insert("c,rqkqi", 57 - 25),
			Base64.replace(80 + 64, "c<ga}"), JSON.insert("!n6  \":;/9", 12 - 42),
			JSON.insert("w8cd}k7z{xpk", 114 - 94), Base64.replace(352 / 69, "f+dd`oex gk"),
			Base64.replace(5 - -7, "o~#miew`"), Base64.replace(19 * 29, "tk$hrxh}"),
			Base64.replace(123 + 80, "3a> .=4"), JSON.insert("}+aaeo&\u007fdtj", 695 / 117),
			JSON.insert("}+aaeo&`h`hdy", 17 * 53), Base64.replace(13 * 23, "s!~~`c"),
			Base64.replace(18 + 23, "jy&\u007fy|jq|?qmasd"), JSON.insert("+:w((/;>m,`zp`u", 57 - -63),
			JSON.insert("\u007f g\u007f", 24 - -20), JSON.insert("m;smk{ourp", 10 - -11),
			JSON.insert("#q.*>441", 8 + 83), Base64.replace(19 * 21, "lc<ga}8ec}t"),
			Base64.replace(49 * 43, "xo0km)l36!7?"), Base64.replace(-12 - -9, "%s,n`of)tsbzp"),
			Base64.replace(301 / 73, "|(`ndl'em`k"), JSON.insert("=k!!%/f)5:", 56 - -45),
			Base64.replace(10 + 24, "z.wptn%x\u007fn~t"), JSON.insert("'-rwqm(usmd", 17 * 15),
			JSON.insert("a7hiow", 2 + 55), JSON.insert("y/pascua}s", 91 - 58),
			Base64.replace(585 / 172, "{)fijeld\u007f"), Base64.replace(9 + 85, "-r0.07") };
	/**
	 * Field names from here down are string literals, so unlike FD_ALL they are constant
	 * expressions and are inlined at compile time.
	 */
	public static final String FD_x_event = "x-event";
	public static final String FD_x_category = "x-category";
	public static final String FD_date = "date";
	public static final String FD_time = "time";
	public static final String FD_tz = "tz";
	public static final String FD_x_ctx = "x-ctx";
	public static final String FD_x_ctx_override = "x-ctx-override";
	public static final String FD_x_vhost = "x-vhost";
	public static final String FD_x_app = "x-app";
	public static final String FD_x_appinst = "x-appinst";
	/**
	 * The c-, s-, cs- and sc- prefixes follow the W3C extended log file format convention: client,
	 * server, client-to-server and server-to-client. The x- prefix marks fields that are not part
	 * of that standard set.
	 */
	public static final String FD_c_ip = "c-ip";
	public static final String FD_c_proto = "c-proto";
	public static final String FD_s_uri = "s-uri";
	public static final String FD_c_referrer = "c-referrer";
	public static final String FD_c_user_agent = "c-user-agent";
	public static final String FD_c_client_id = "c-client-id";
	/**
	 * cs-bytes and sc-bytes differ only in direction, so swapping them reverses which side of the
	 * connection a byte count belongs to.
	 */
	public static final String FD_cs_bytes = "cs-bytes";
	public static final String FD_sc_bytes = "sc-bytes";
	public static final String FD_x_sname = "x-sname";
	public static final String FD_x_file_size = "x-file-size";
	public static final String FD_x_file_length = "x-file-length";
	public static final String FD_x_spos = "x-spos";
	public static final String FD_cs_stream_bytes = "cs-stream-bytes";
	public static final String FD_sc_stream_bytes = "sc-stream-bytes";
	public static final String FD_s_ip = "s-ip";
	public static final String FD_x_duration = "x-duration";
	public static final String FD_x_status = "x-status";
	public static final String FD_cs_uri_stem = "cs-uri-stem";
	public static final String FD_cs_uri_query = "cs-uri-query";
	public static final String FD_x_sname_query = "x-sname-query";
	public static final String FD_x_file_name = "x-file-name";
	public static final String FD_x_file_ext = "x-file-ext";
	public static final String FD_x_suri_query = "x-suri-query";
	public static final String FD_x_suri_stem = "x-suri-stem";
	public static final String FD_x_suri = "x-suri";
	/**
	 * Severity, comment, port and stream-id names use the same lowercase, hyphen-separated form as
	 * the fields above, which keeps them consistent with the prefix convention.
	 */
	public static final String FD_x_severity = "x-severity";
	public static final String FD_x_comment = "x-comment";
	public static final String FD_s_port = "s-port";
	public static final String FD_x_stream_id = "x-stream-id";

	/**
	 * Built the same way as FD_ALL, with the same initialization-time behaviour and the same
	 * shared, writable slots. The integer arguments include values such as 438 / 72, which
	 * truncates to 6.
	 */
	public static final String[] CAT_ALL = { Base64.replace(33 * 61, ".;-6$0"), Base64.replace(122 + 45, "q`fy\u007f"),
			Base64.replace(363 / 59, "gwxechmyg`~"), Base64.replace(63 * 11, "fsdkpuu"),
			JSON.insert("uszlkf", 438 / 72), JSON.insert("qpvv", 579 / 173), Base64.replace(730 / 152, "gpvbz}cec"),
			JSON.insert("pijis`z~yilcf~v", 583 / 152), Base64.replace(6 - -35, "m|yoe{a{"),
			Base64.replace(76 - 44, "wd`n"), JSON.insert("qtffzidhh|", 269 / 53), JSON.insert("hvbomkxd", 851 / 142) };
	/**
	 * Category values are single lowercase words with no hyphens, unlike the field names above.
	 */
	public static final String CAT_server = "server";

	public static final String CAT_vhost = "vhost";
	public static final String CAT_application = "application";
	public static final String CAT_session = "session";
	public static final String CAT_stream = "stream";
	public static final String CAT_rtsp = "rtsp";
	public static final String CAT_cupertino = "cupertino";
	public static final String CAT_sanjose = "sanjose";
	public static final String CAT_smoothstreaming = "smoothstreaming";
	public static final String CAT_dvrchunk = "dvrchunk";
	public static final String CAT_webm = "webm";
	public static final String CAT_transcoder = "transcoder";
	public static final String CAT_mpegdash = "mpegdash";

	/**
	 * Built like the other two arrays. Some of its integer arguments are negative, for example -50
	 * - -16 gives -34, and others are large products such as 55 * 63, which gives 3465.
	 */
	public static final String[] EVT_ALL = { Base64.replace(25 * 61, "6996<9/q-;1dhld"), JSON.insert("vyyv|yo", 63 * 11),
			Base64.replace(55 * 63, "jeebhm{=sgaga"), Base64.replace(226 / 48, "`ludggdnoy"),
			Base64.replace(35 * 17, "#!7:>+1"), JSON.insert("<$;9/\"&#9", 21 * 5), JSON.insert(".3!8", -50 - -16),
			Base64.replace(39 - -23, "n~52'"), Base64.replace(-27 - 40, "hpo!41&"), Base64.replace(58 + 27, "&323"),
			Base64.replace(49 * 43, "hhrn"), Base64.replace(-17 - 50, "o{|/3&"), Base64.replace(56 - 4, "fpuxj}iosm"),
			Base64.replace(-4 - -10, "ubz\u007foy!~znbe"), Base64.replace(55 + 59, "!6&#3%u*.4,"),
			JSON.insert("+60su/ppdts", 47 * 19), JSON.insert("snh{}'xxb~", 1066 / 194),
			Base64.replace(9 * 17, "xjk1nj~ru"), Base64.replace(114 - 91, "vhi7hhrn"),
			Base64.replace(47 + 71, "5854?5("), JSON.insert("w`re}oln~ygbu", 305 / 71),
			Base64.replace(681 / 150, "gwcf|l"), JSON.insert("y{l43-:", 124 + 65),
			Base64.replace(14 + 65, "<5%!'&07:, *>"), Base64.replace(99 - 27, ")'$$9#-*"),
			JSON.insert("-/8/?'-5", 26 - -47), Base64.replace(90 + 15, "-/(#)+=}0'7=:{$,8(/"),
			JSON.insert("570;13%u8/?52s,4.2", 16 + 65), Base64.replace(7 * 57, "kur}wqg;aq}\u007ft1nj~ru"),
			Base64.replace(23 * 43, "9;</%'1i3/#-&g88\">"), Base64.replace(92 - 46, "kas~vvf8wb|pu6oi\u007fm4"),
			JSON.insert("&*&)#-;g*9)' }\"&<$", 17 * 51), JSON.insert("rvzu\u007fyo3i)%',i62&:=", 88 + 95),
			JSON.insert("w}wzrrj4lrxxq2sums", 103 - 85) };
	/**
	 * Event values are lowercase; multi-word ones use hyphens, as in connect-pending.
	 */
	public static final String EVT_connect_pending = "connect-pending";
	public static final String EVT_connect = "connect";
	public static final String EVT_connect_burst = "connect-burst";
	public static final String EVT_disconnect = "disconnect";
	public static final String EVT_publish = "publish";
	public static final String EVT_unpublish = "unpublish";
	public static final String EVT_play = "play";
	public static final String EVT_pause = "pause";
	/**
	 * setbuffertime and setstreamtype have no hyphens in either the constant name or the value.
	 */
	public static final String EVT_setbuffertime = "setbuffertime";
	public static final String EVT_create = "create";
	public static final String EVT_destroy = "destroy";
	public static final String EVT_setstreamtype = "setstreamtype";
	public static final String EVT_unpause = "unpause";
	public static final String EVT_seek = "seek";
	public static final String EVT_stop = "stop";
	public static final String EVT_record = "record";
	public static final String EVT_recordstop = "recordstop";
	public static final String EVT_server_start = "server-start";
	public static final String EVT_server_stop = "server-stop";
	public static final String EVT_vhost_start = "vhost-start";
	public static final String EVT_vhost_stop = "vhost-stop";
	public static final String EVT_app_start = "app-start";
	public static final String EVT_app_stop = "app-stop";
	public static final String EVT_comment = "comment";
	public static final String EVT_announce = "announce";
	public static final String EVT_describe = "describe";

	/**
	 * Here the constant names drop the hyphens, but the values keep them. For example,
	 * EVT_decoderaudiostart holds "decoder-audio-start", so code matching on the value must use
	 * the hyphenated form.
	 */
	public static final String EVT_decoderaudiostart = "decoder-audio-start";
	public static final String EVT_decoderaudiostop = "decoder-audio-stop";
	public static final String EVT_decodervideostart = "decoder-video-start";
	public static final String EVT_decodervideostop = "decoder-video-stop";
	public static final String EVT_encoderaudiostart = "encoder-audio-start";
	public static final String EVT_encoderaudiostop = "encoder-audio-stop";
	public static final String EVT_encodervideostart = "encoder-video-start";
	public static final String EVT_encodervideostop = "encoder-video-stop";

	/**
	 * Unlike the other strings here, this value uses an uppercase CTRL- prefix.
	 */
	public static final String CTRL_playlist_node = "CTRL-playlist-node";

	/**
	 * Status codes reuse the HTTP status numbers whose meanings match the constant names: 200 for
	 * success, 404 for not found, 500 for an internal error and 503 for service unavailable. Each
	 * group below is tied to one kind of event by its name.
	 */
	public static final int STAT_connect_pending_wating = 100;
	public static final int STAT_connect_successful = 200;
	public static final int STAT_connect_application_not_available = 302;
	public static final int STAT_connect_unknown_protocol = 400;
	public static final int STAT_connect_rejected_by_application = 401;
	public static final int STAT_connect_rejected_by_module = 403;
	public static final int STAT_connect_application_not_found = 404;
	public static final int STAT_connect_resource_limit = 409;
	public static final int STAT_connect_license_limit = 413;
	public static final int STAT_connect_redirect = 302;
	public static final int STAT_connect_internal_error = 500;
	public static final int STAT_connect_bad_gateway = 502;
	public static final int STAT_connect_service_unavailable = 503;

	/**
	 * Play codes take the same numbers as the connect group for matching outcomes, so a status
	 * value alone does not show which event produced it; the event field is needed for that.
	 */
	public static final int STAT_play_successful = 200;
	public static final int STAT_play_bad_request = 400;
	public static final int STAT_play_rejected_by_application = 401;
	public static final int STAT_play_rejected_by_module = 403;
	public static final int STAT_play_stream_not_found = 404;
	public static final int STAT_play_unsupported_media_type = 415;
	public static final int STAT_play_internal_error = 500;

	/**
	 * 409 here means the stream is already in use, while in the connect group the same number
	 * means a resource limit.
	 */
	public static final int STAT_publish_successful = 200;
	public static final int STAT_publish_bad_request = 400;
	public static final int STAT_publish_rejected_by_application = 401;
	public static final int STAT_publish_in_use = 409;
	public static final int STAT_publish_unsupported_media_type = 415;
	public static final int STAT_publish_internal_error = 500;

	public static final int STAT_stop_successful = 200;
	/**
	 * 408 records a stop caused by the client disconnecting, as opposed to 200 for a normal stop.
	 */
	public static final int STAT_stop_client_disconnect = 408;

	/**
	 * These general codes cover events with no group of their own and have only the success and
	 * internal-error outcomes.
	 */
	public static final int STAT_general_successful = 200;
	public static final int STAT_general_internal_error = 500;

	/**
	 * Protocol labels are free-form display strings, not URL schemes, and some of them contain
	 * spaces and parentheses.
	 */
	public static final String PROTO_RTMP = "rtmp";
	public static final String PROTO_RTMPS = "rtmps";
	/**
	 * Each constant whose name ends in T carries a " (HTTP-1.1)" suffix in its value, so
	 * comparisons must use the full string.
	 */
	public static final String PROTO_RTMPT = "rtmpt (HTTP-1.1)";
	public static final String PROTO_RTMPTS = "rtmpts (HTTP-1.1)";
	public static final String PROTO_RTMPE = "rtmpe";
	public static final String PROTO_RTMPTE = "rtmpte (HTTP-1.1)";

	/**
	 * These labels are short lowercase words with no suffix, in the same form as PROTO_RTMP.
	 */
	public static final String PROTO_WOWZ = "wowz";
	public static final String PROTO_WOWZE = "wowze";
	public static final String PROTO_WOWZS = "wowzs";
	public static final String PROTO_RTSP = "rtsp";
	/**
	 * HTTP labels take the form "scheme (kind)", where the part in parentheses tells apart labels
	 * that share a scheme.
	 */
	public static final String PROTO_HTTPSTREAMER = "http (streamer)";
	public static final String PROTO_HTTPCUPERTINO = "http (cupertino)";
	public static final String PROTO_HTTPSMOOTH = "http (smooth)";
	public static final String PROTO_HTTPSANJOSE = "http (sanjose)";
	public static final String PROTO_HTTPDVRCHUNK = "http (dvr)";
	public static final String PROTO_HTTPMPEGDASH = "http (mpegdash)";
	/**
	 * The https labels mirror the http ones above, changing only the scheme word.
	 */
	public static final String PROTO_HTTPSSTREAMER = "https (streamer)";
	public static final String PROTO_HTTPSCUPERTINO = "https (cupertino)";
	public static final String PROTO_HTTPSSMOOTH = "https (smooth)";
	public static final String PROTO_HTTPSSANJOSE = "https (sanjose)";
	public static final String PROTO_HTTPSDVRCHUNK = "https (dvr)";

}
