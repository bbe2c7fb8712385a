package com.dornevia.whitebox.core;

import android.content.Context;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

/**
 * Request/reply client of the WhiteBox over the MQTT broker. A command is published on the box's
 * (peer) channel; the box answers on this application's channel with the same cid.
 */
public class MQTTComm implements MqttCallback {

    private static final int BROKER_PORT = 1883;
    private static final int KEEP_ALIVE = 60;

    private String subscribeChannel;
    private String publishChannel;
    private String brokerHostName;
    private String applicationId;
    private String password;

    private MqttClient client;
    private final Object replyLock = new Object();
    private int waitingCid = -1;
    private String reply;

    public MQTTComm(Context context) {
    }

    public void setSubscribeChannel(String subscribeChannel) {
        this.subscribeChannel = subscribeChannel;
    }

    public void setPublishChannel(String publishChannel) {
        this.publishChannel = publishChannel;
    }

    public void setBrokerHostName(String brokerHostName) {
        this.brokerHostName = brokerHostName;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Drops the connection, so the next send connects with the configuration set afterwards
     */
    public synchronized void initMQTTConfiguration() {
        if (client != null) {
            try {
                client.disconnectForcibly(1000, 1000);
                client.close();
            } catch (Exception ignored) {
            }
            client = null;
        }
    }

    private void connect() throws Exception {
        if (client != null && client.isConnected()) {
            return;
        }
        initMQTTConfiguration();
        // The port is a setting (Java property whitebox.mqtt.port); each box has its own client, so
        // the client id is unique while the user name is the application id
        MqttClient c = new MqttClient("tcp://" + brokerHostName + ":" + Integer.getInteger("whitebox.mqtt.port", BROKER_PORT),
                MqttClient.generateClientId(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setKeepAliveInterval(KEEP_ALIVE);
        options.setUserName(applicationId);
        if (password != null) {
            options.setPassword(password.toCharArray());
        }
        c.setCallback(this);
        c.connect(options);
        c.subscribe(subscribeChannel, 1);
        client = c;
    }

    /**
     * Publishes the command and waits for the answer with the same cid
     *
     * @return the answer, or null when it fails or times out
     */
    public synchronized String send(String command, int timeout, int cid) {
        try {
            connect();
            synchronized (replyLock) {
                waitingCid = cid;
                reply = null;
            }
            client.publish(publishChannel, new MqttMessage(command.getBytes("UTF-8")));
            long end = java.lang.System.currentTimeMillis() + timeout;
            synchronized (replyLock) {
                long left;
                while (reply == null && (left = end - java.lang.System.currentTimeMillis()) > 0) {
                    replyLock.wait(left);
                }
                waitingCid = -1;
                return reply;
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        try {
            String text = new String(message.getPayload(), "UTF-8");
            int cid = new JSONObject(text).optInt("cid", -1);
            synchronized (replyLock) {
                if (waitingCid >= 0 && cid == waitingCid) {
                    reply = text;
                    replyLock.notifyAll();
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
