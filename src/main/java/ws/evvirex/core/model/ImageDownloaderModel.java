package ws.evvirex.core.model;

import java.io.Serializable;

/**
 * One image in the ImageDownloader cache: its URL, when it was downloaded (epoch ms) and the
 * local file holding it.
 */
public class ImageDownloaderModel implements Serializable {

	private static final long serialVersionUID = 313618L;

	/** A cached image is downloaded again after one day. */
	private static final long EXPIRATION_MILLIS = 24L * 60 * 60 * 1000;

	private String urlImagem;
	private long timestamp;
	private String filePath;

	public ImageDownloaderModel(String urlImagem, long timestamp, String filePath) {
		this.urlImagem = urlImagem;
		this.timestamp = timestamp;
		this.filePath = filePath;
	}

	public String getUrlImagem() {
		return urlImagem;
	}

	public String getFilePath() {
		return filePath;
	}

	public boolean hasImageExpired(long now) {
		return now - timestamp > EXPIRATION_MILLIS;
	}
}
