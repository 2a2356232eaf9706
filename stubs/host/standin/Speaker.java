/*
 * Connects on construction with a clean session, signing the client id groupId@@@deviceId when a
 * secret key is given, then subscribes at QoS 1. Paho's callback thread passes each payload to the
 * command handler, which records it under the list's lock, wakes waiters, then answers known
 * commands at QoS 1 without retain. waitForCommand scans the whole history, so a matching command
 * that arrived earlier returns at once; a lost connection is ignored.
 */
package standin;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for a 4G/Wi-Fi payment speaker on MQTT. It takes the app's commands on
 * TOPIC_ID/device/&lt;deviceId&gt; and answers on TOPIC_ID/app/&lt;deviceId&gt; in the forms the app's
 * parsers read: "HEART:APP:" → "HEART:Device:Power:power,version,0,0,Y|N" (field 4 = ad switch of
 * the last "CMD:APP:SET:ADV:"), "TTS:x" → echo "TTS:x", "CMD:APP:SET:Alarm:x" →
 * "CMD:Device:Report:Alarm:x". Other commands (volume, model, screen, OTA) are only recorded.
 * While offline it records nothing and stays silent.
 */
public class Speaker implements AutoCloseable {

    private final MqttAsyncClient mClient;
    private final String mReplyTopic;
    private final List<String> mCommands = new ArrayList<>();
    private volatile boolean mOnline = true;
    private volatile String mAdSwitch = "N";
    private final int mPower;
    private final String mVersion;

    /**
     * @param secretKey null when the broker accepts every login
     */
    public Speaker(String brokerUrl, String topicId, String groupId, long deviceId, int power, String version,
                   String secretKey) throws MqttException {
        mPower = power;
        mVersion = version;
        mReplyTopic = topicId + "/app/" + deviceId;
        String clientId = groupId + "@@@" + deviceId;
        mClient = new MqttAsyncClient(brokerUrl, clientId, new MemoryPersistence());
        mClient.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws MqttException {
                onCommand(new String(message.getPayload(), StandardCharsets.UTF_8));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        if (secretKey != null) {
            options.setUserName("Signature|speaker|speaker");
            options.setPassword(MqttBroker.sign(clientId, secretKey).toCharArray());
        }
        mClient.connect(options).waitForCompletion(5000);
        mClient.subscribe(topicId + "/device/" + deviceId, 1).waitForCompletion(5000);
    }

    private void onCommand(String command) throws MqttException {
        if (!mOnline) {
            return;
        }
        synchronized (mCommands) {
            mCommands.add(command);
            mCommands.notifyAll();
        }
        if (command.startsWith("CMD:APP:SET:ADV:")) {
            mAdSwitch = command.substring("CMD:APP:SET:ADV:".length()).split(",")[0].equalsIgnoreCase("Y") ? "Y" : "N";
        }
        if (command.equals("HEART:APP:") || command.startsWith("CMD:APP:SET:ADV:")) {
            reply("HEART:Device:Power:" + mPower + "," + mVersion + ",0,0," + mAdSwitch);
        } else if (command.startsWith("TTS:")) {
            reply(command);
        } else if (command.startsWith("CMD:APP:SET:Alarm:")) {
            reply("CMD:Device:Report:Alarm:" + command.substring("CMD:APP:SET:Alarm:".length()));
        }
    }

    private void reply(String data) throws MqttException {
        mClient.publish(mReplyTopic, data.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    public void setOnline(boolean online) {
        mOnline = online;
    }

    /**
     * Waits for the first recorded command starting with prefix; null on timeout.
     */
    public String waitForCommand(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (mCommands) {
            while (true) {
                for (String command : mCommands) {
                    if (command.startsWith(prefix)) {
                        return command;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                mCommands.wait(left);
            }
        }
    }

    public List<String> getCommands() {
        synchronized (mCommands) {
            return new ArrayList<>(mCommands);
        }
    }

    @Override
    public void close() throws MqttException {
        mClient.disconnect().waitForCompletion(5000);
        mClient.close();
    }
}
