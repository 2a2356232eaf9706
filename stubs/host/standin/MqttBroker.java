package standin;

import io.moquette.BrokerConstants;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the cloud MQTT broker (MQ for IoT) that the app reaches through the confMqtt
 * answer: a real Moquette broker run in-process on 127.0.0.1. Given a secret key it checks logins
 * the way that service does: password = Base64(HmacSHA1(clientId, secretKey)).
 */
public class MqttBroker implements AutoCloseable {

    private final Server mServer = new Server();
    private final int mPort;

    /**
     * @param port      0 for a free port
     * @param secretKey null accepts every login
     */
    public MqttBroker(int port, String secretKey) throws IOException {
        if (port == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        }
        mPort = port;
        Properties properties = new Properties();
        properties.setProperty(BrokerConstants.HOST_PROPERTY_NAME, "127.0.0.1");
        properties.setProperty(BrokerConstants.PORT_PROPERTY_NAME, String.valueOf(port));
        properties.setProperty(BrokerConstants.WEB_SOCKET_PORT_PROPERTY_NAME, BrokerConstants.DISABLED_PORT_BIND);
        properties.setProperty(BrokerConstants.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        properties.setProperty(BrokerConstants.ENABLE_TELEMETRY_NAME, "false");
        properties.setProperty(BrokerConstants.ALLOW_ANONYMOUS_PROPERTY_NAME, String.valueOf(secretKey == null));
        IAuthenticator authenticator = (clientId, username, password) -> secretKey == null
                || (password != null && sign(clientId, secretKey).equals(new String(password, StandardCharsets.UTF_8)));
        mServer.startServer(new MemoryConfig(properties), Collections.emptyList(), null, authenticator, null);
    }

    public int getPort() {
        return mPort;
    }

    public String getUrl() {
        return "tcp://127.0.0.1:" + getPort();
    }

    static String sign(String clientId, String secretKey) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(clientId.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        mServer.stopServer();
    }
}
