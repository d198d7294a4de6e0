/*
 * Produces image bytes for thumbnails and clip posters, either stored JPEG data or images drawn
 * with AWT and encoded through ImageIO. getThumbnail falls back to a drawn placeholder when no
 * stored data is found. servePosterImage picks a poster ID for a clip and writes the image to the
 * HTTP response. scalePosterImage decodes any ThumbnailImage, resizes it and re-encodes it, and
 * every drawn image goes through encode, which sets isPNG to match the format written.
 */
package telvabex.catdv.server.restapi.logic;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.server.data.MediaData;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.SThumbnail;

/**
 * Thumbnail and poster images. Thumbnails are stored as JPEG; an ID of 0 (or a thumbnail that is
 * missing) gives a drawn placeholder labelled with the asset type.
 */
public class PosterManager
{
	/**
	 * Encoded image bytes together with their format; isPNG decides the MIME type sent to the
	 * client.
	 */
	public static class ThumbnailImage
	{
		public byte[] imageData;
		public boolean isPNG;

		public ThumbnailImage(byte[] imageData, boolean isPNG)
		{
			this.imageData = imageData;
			this.isPNG = isPNG;
		}

		public String getMimeType()
		{
			return isPNG ? "image/png" : "image/jpeg";
		}
	}

	public static ThumbnailImage getThumbnail(CatDVRestRequestContext context, int thumbnailID, String assetType) throws IOException
	{
		// An ID of 0 or below skips the repository lookup entirely.
		SThumbnail thumbnail = thumbnailID > 0 ? context.getRepository().getThumbnail(thumbnailID) : null;
		// Stored data is always treated as JPEG, so isPNG is false.
		if (thumbnail != null && thumbnail.jpegData != null)
			return new ThumbnailImage(thumbnail.jpegData, false);
		return createPlaceholder(assetType != null ? assetType : "clip");
	}

	/**
	 * Writes the clip's poster: its poster thumbnail, or else the middle one of its thumbnails, or
	 * else a placeholder. With checkAccess the clip must be visible to the current user.
	 */
	public static void servePosterImage(CatDVRestRequestContext context, int clipID, boolean checkAccess) throws Exception
	{
		SClip clip = ClipManager.getSClip(context, clipID, checkAccess);
		int posterID = clip.posterID;
		if (posterID <= 0 && clip.sourceMediaID > 0)
		{
			SSourceMedia media = MediaData.getSourceMedia(context, clip.sourceMediaID, checkAccess);
			List<SThumbnail> thumbnails = media != null ? MediaData.getClipThumbnails(context, clip, media) : null;
			if (thumbnails != null && thumbnails.size() > 0)
				posterID = thumbnails.get(thumbnails.size() / 2).ID;
		}
		// A posterID that is still 0 or below here yields the placeholder.
		ThumbnailImage image = getThumbnail(context, posterID, "clip");

		HttpServletResponse response = context.getResponse();
		response.setContentType(image.getMimeType());
		response.setContentLength(image.imageData.length);
		response.getOutputStream().write(image.imageData);
		response.getOutputStream().close();
	}

	/**
	 * Scales to fit within width x height, keeping the aspect ratio; a missing dimension follows
	 * from the other. With both dimensions and a background colour ("#rrggbb" or "rrggbb") the
	 * image is centred on a canvas of exactly that size.
	 */
	public static ThumbnailImage scalePosterImage(ThumbnailImage image, Integer width, Integer height, String backgroundColour, boolean png) throws IOException
	{
		BufferedImage source = ImageIO.read(new ByteArrayInputStream(image.imageData));
		if (source == null)
			throw new IOException("Unreadable thumbnail image");
		// Each given dimension yields a ratio and the smaller ratio wins, so the image fits inside
		// both. For 640x480 with width 160 and height 160 the ratios are 0.25 and 0.333, so the
		// scale is 0.25 and the result is 160x120.
		double scale = Math.min(width != null ? (double)width / source.getWidth() : Double.MAX_VALUE,
				height != null ? (double)height / source.getHeight() : Double.MAX_VALUE);
		// With neither dimension given, both ratios are MAX_VALUE and the image keeps its original
		// size.
		if (scale == Double.MAX_VALUE)
			scale = 1;
		// The result is rounded and held to at least 1 pixel, so a very small ratio still gives an
		// image that can be drawn.
		int w = Math.max(1, (int)Math.round(source.getWidth() * scale));
		int h = Math.max(1, (int)Math.round(source.getHeight() * scale));
		// Padding needs all three values; without it the canvas is exactly the scaled size and the
		// background colour is ignored.
		boolean pad = width != null && height != null && backgroundColour != null;
		int canvasWidth = pad ? width : w, canvasHeight = pad ? height : h;

		BufferedImage scaled = new BufferedImage(canvasWidth, canvasHeight, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		if (pad)
		{
			// Color.decode expects the leading '#', so a bare hex string gets one added.
			g.setColor(Color.decode(backgroundColour.startsWith("#") ? backgroundColour : "#" + backgroundColour));
			g.fillRect(0, 0, canvasWidth, canvasHeight);
		}
		// Continuing the example, the 160x120 image is drawn at (0,20) on the 160x160 canvas;
		// without padding both offsets are 0.
		g.drawImage(source, (canvasWidth - w) / 2, (canvasHeight - h) / 2, w, h, null);
		g.dispose();
		return encode(scaled, png);
	}

	private static ThumbnailImage createPlaceholder(String assetType) throws IOException
	{
		// A fixed 160x120 JPEG with the asset type written in light grey and centred horizontally;
		// text wider than 160 pixels gets a negative x and is cut off at the edges.
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.DARK_GRAY);
		g.fillRect(0, 0, 160, 120);
		g.setColor(Color.LIGHT_GRAY);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
		int textWidth = g.getFontMetrics().stringWidth(assetType);
		g.drawString(assetType, (160 - textWidth) / 2, 66);
		g.dispose();
		return encode(image, false);
	}

	private static ThumbnailImage encode(BufferedImage image, boolean png) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, png ? "png" : "jpg", out);
		return new ThumbnailImage(out.toByteArray(), png);
	}
}
