package com.dornevia.whitebox.core.network;

import java.text.ParseException;

/**
 * Represents the discover command response
 */
public class DiscoveryItem {

	/**
	 * Identity status returned (Format Tell identity,url,associationkey)
	 */
	String identity;

	/**
	 * Scarabeo URL
	 */
	String url;

	/**
	 * Scarabeo association key
	 */
	String associationKey;

	/**
	 * Private creation
	 * @param identity Identity
	 * @param url Url
	 * @param associationKey Association key
	 */
	private DiscoveryItem(String identity, String url, String associationKey) {
		super();
		this.identity = identity;
		this.url = url;
		this.associationKey = associationKey;
	}

	public String getIdentity() {
		return identity;
	}

	public String getUrl() {
		return url;
	}

	public String getAssociationKey() {
		return associationKey;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public static DiscoveryItem parse(String discoveryResponse) throws ParseException {
		DiscoveryItem item;

		String[] elements = discoveryResponse.replace("Tell ", "").replace("\n", "").split(",");
		if (elements.length == 3) {
			item = new DiscoveryItem(elements[0], elements[1], elements[2]);
		} else if (elements.length == 1) {
			item = new DiscoveryItem(null, elements[0], null);
		} else {
			throw new ParseException("Invalid discovery response: " + discoveryResponse, 0);
		}

		return item;
	}
}
