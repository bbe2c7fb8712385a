package com.dornevia.whitebox.core.network;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.text.ParseException;

/**
 * Provide a method to discover a Scarabeo
 */
public class DiscoveryHelper {

	private static final int DEVICE_DISCOVERY_TIMEOUT = 4000;
	private static final int MAX_ATTEMPTS = 3;

	private final static Object lock = new Object();

	/**
	 * Discover Scarabeo using broadcast datagram socket
	 * @return DiscoveryItem response
	 */
	public static DiscoveryItem discover() {
		return discoverCommand("Whoisthere\n");
	}

	/**
	 * Send the halt command using broadcast datagram socket
	 * @return DiscoveryItem response
	 */
	public static DiscoveryItem stopDiscover() {
		return discoverCommand("Haltanon\n");
	}

	/**
	 * Discover Scarabeo with the given identity using broadcast datagram socket
	 * @param identity Identity
	 * @return DiscoveryItem response
	 */
	public static DiscoveryItem discover(String identity) {
		return discoverCommand("Whois " + identity + "\n");
	}

	private static DiscoveryItem discoverCommand(String command) {
		synchronized (lock) {
			DiscoveryItem discovered = null;

			DatagramSocket dgram = null;
			try {
				byte[] received = new byte[1000];
				byte[] msg = command.getBytes("ASCII");
				InetAddress broadcastAddress = InetAddress.getByName(System.getProperty("whitebox.discovery.address", "255.255.255.255"));
				dgram = new DatagramSocket();
				dgram.setBroadcast(true);
				dgram.setSoTimeout(DEVICE_DISCOVERY_TIMEOUT);

				DatagramPacket datagram = new DatagramPacket(msg, msg.length, broadcastAddress, Integer.getInteger("whitebox.discovery.port", 5002));
				DatagramPacket datagramReceive = new DatagramPacket(received, received.length);

				datagramReceive.setLength(received.length);
				dgram.send(datagram);

				int c = 0;
				while (c < MAX_ATTEMPTS) {
					try {
						dgram.receive(datagramReceive);
						String datagramReceivedMessage = new String(received, 0, datagramReceive.getLength());
						discovered = DiscoveryItem.parse(datagramReceivedMessage);

						break;
					} catch (ParseException e) {
					} catch (SocketTimeoutException e) {
					}
					c++;
				}
			} catch (Exception e) {

			} finally {
				if (dgram != null) {
					dgram.close();
				}
			}

			return discovered;
		}
	}

}
