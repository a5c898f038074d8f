package kdtserver;

import java.util.ArrayList;
import java.util.List;

import kdtserver.KdtServer.Answer;
import kdtserver.KdtServer.Request;

/**
 * Part of the stand-in KDT server: the latest app version that CHECK_UPDATE answers with, and the
 * installs that INSTALL_LOG records.
 */
public class AppInfo {

	public String version = "A_1.0.1";
	public String desc = "";
	public String date = "";
	public String url = "";
	/** The device ids that INSTALL_LOG reported, in order. */
	public final List<String> installs = new ArrayList<String>();

	AppInfo(KdtServer server) {
		server.on("CHECK_UPDATE", new KdtServer.Handler() {
			@Override
			public Answer handle(Request request) {
				return new Answer().field("VERSION", version).field("DESC", desc).field("DATE", date).field("URL", url);
			}
		});
		server.on("INSTALL_LOG", new KdtServer.Handler() {
			@Override
			public Answer handle(Request request) {
				installs.add(request.get("IMEI"));
				return new Answer();
			}
		});
	}

	/** Sets the latest version, with a download served by this server. */
	public void release(KdtServer server, String version, String desc, String date) {
		this.version = version;
		this.desc = desc;
		this.date = date;
		this.url = server.putFile("download/kdt-" + version + ".apk", new byte[] { 'P', 'K' });
	}
}
