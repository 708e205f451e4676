package com.vcc.playerads.models;

import ads.vast.model.MediaFileInfo;
import ads.vast.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One VAST ad. Built from a whole document, it reads that document's first ad; getAllVASTModels
 * gives one model per Ad element.
 */
public class AdsModel {
	private final Element ad;
	private String timeOffset;
	private String currentUrlVideo;

	public AdsModel(Document document) {
		this(document.getDocumentElement());
	}

	private AdsModel(Element ad) {
		this.ad = ad;
	}

	/**
	 * One model per Ad element, in document order. Empty for a VMAP document, whose ads sit
	 * URL-encoded in the text of its vmap:AdSource elements.
	 */
	public List<AdsModel> getAllVASTModels() {
		List<AdsModel> models = new ArrayList<>();
		NodeList ads = ad.getElementsByTagName("Ad");
		for (int i = 0; i < ads.getLength(); i++) {
			models.add(new AdsModel((Element) ads.item(i)));
		}
		return models;
	}

	public String getAdsTitles() {
		return text(first("AdTitle"));
	}

	public List<MediaFileInfo> getMediaFiles() {
		List<MediaFileInfo> mediaFiles = new ArrayList<>();
		NodeList nodes = ad.getElementsByTagName("MediaFile");
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			MediaFileInfo info = new MediaFileInfo();
			info.url = text(node);
			info.width = toInt(XmlUtils.getAttribute(node, "width"));
			info.height = toInt(XmlUtils.getAttribute(node, "height"));
			mediaFiles.add(info);
		}
		return mediaFiles;
	}

	public VideoClicks getVideoClicks() {
		return new VideoClicks(text(first("ClickThrough")));
	}

	/**
	 * The Linear element's skipoffset, "HH:MM:SS", or null when the ad has none.
	 */
	public String getSkipOffset() {
		Node linear = first("Linear");
		return linear == null ? null : XmlUtils.getAttribute(linear, "skipoffset");
	}

	public String getTimeOffset() {
		return timeOffset;
	}

	public void setTimeOffset(String timeOffset) {
		this.timeOffset = timeOffset;
	}

	public void setCurrentUrlVideo(String currentUrlVideo) {
		this.currentUrlVideo = currentUrlVideo;
	}

	private Node first(String tagName) {
		return ad.getElementsByTagName(tagName).item(0);
	}

	private static String text(Node node) {
		return node == null ? null : node.getTextContent().trim();
	}

	private static int toInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
