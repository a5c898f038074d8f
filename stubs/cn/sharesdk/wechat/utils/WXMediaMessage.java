// Stand-in for ShareSDK's WeChat WXMediaMessage: a plain holder of a message and its media object.
package cn.sharesdk.wechat.utils;

public class WXMediaMessage {

	/** The payload of a message, e.g. WXAppExtendObject. */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
