/*
 * Stand-in for the WhiteBox gateway's remote side (a device): the box as a client of the cloud's MQTT
 * broker, used by the app's runs and tests on this machine only. It subscribes to the box's peer
 * channel, answers each command payload comsrv/<appChannel>/<cid>/<command> with
 * WhiteBoxStandIn.handle(appChannel, cid, command) and publishes the reply on <appChannel>.
 * CloudStandIn.addBox starts it; it logs in with the box serial and its association key.
 */
package standin;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WhiteBoxMqttPeer implements MqttCallback {

    private final WhiteBoxStandIn box;
    private final String brokerUri, channel;
    private final ExecutorService replies = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "whitebox-standin-mqtt");
        t.setDaemon(true);
        return t;
    });
    private MqttClient client;

    public WhiteBoxMqttPeer(WhiteBoxStandIn box, String brokerUri, String channel) {
        this.box = box;
        this.brokerUri = brokerUri;
        this.channel = channel;
    }

    public WhiteBoxMqttPeer start() throws MqttException {
        client = new MqttClient(brokerUri, box.getSerial(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setUserName(box.getSerial());
        options.setPassword(box.getAssociationKey().toCharArray());
        client.setCallback(this);
        client.connect(options);
        client.subscribe(channel, 1);
        return this;
    }

    public void stop() {
        replies.shutdownNow();
        try {
            client.disconnectForcibly(500, 500);
            client.close();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        String[] p = new String(message.getPayload(), StandardCharsets.UTF_8).split("/", 4); // comsrv, channel, cid, command
        if (p.length < 4 || !p[0].equals("comsrv")) return;
        replies.execute(() -> {
            try {
                String reply = box.handle(p[1], Integer.parseInt(p[2]), p[3]);
                client.publish(p[1], reply.getBytes(StandardCharsets.UTF_8), 1, false);
            } catch (Exception ignored) {
                // a bad cid or a lost connection: the app's request times out
            }
        });
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
