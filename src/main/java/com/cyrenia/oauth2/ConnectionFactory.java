package com.cyrenia.oauth2;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection factory with good old URLConnection
 *
 */
public class ConnectionFactory {
    /**
     * All proxy settings are static and read once, when the class is first loaded; changing the
     * properties files needs a restart to take effect.
     */
    private static final Logger logger = LoggerFactory.getLogger(ConnectionFactory.class);
    private static String PROXY_DOMAIN;
    private static String PROXY_TYPE;
    private static int PROXY_PORT;
    public static boolean USE_PROXY_BY_DEFAULT;
    private static boolean PROXY_AVAILABLE;
    static {
        //configure proxy if available
        Properties proxyProps = new Properties();
        // The first file found wins: oci-proxy.properties is tried before ngd-proxy.properties, so
        // with both present the NGD file is never read.
        try  {
            // check proxy.properties file in classpath
            // if this file exists, a OCI configuration is assumed
            // if not, new gendev check
            // if this file exists, a NGD configuration is assumed
            // else no proxy info exists
            InputStream is = ConnectionFactory.class.getResourceAsStream("/oci-proxy.properties");
            if (is == null) {
                logger.info("Unable to load /oci-proxy.properties file, now testing ngd proxy... ");
                is = ConnectionFactory.class.getResourceAsStream("/ngd-proxy.properties");
                if (is == null) {
                    logger.info("Unable to load /ngd-proxy.properties file");
                    PROXY_TYPE = "None";
                } else {
                    PROXY_TYPE = "NGD";
                }
            }else {
                PROXY_TYPE = "OCI";
            }
            // The stream is null here only when neither file was found.
            if (is == null) {
                logger.info("No proxy.properties files available: deferring to NO PROXY configuration ");
                PROXY_DOMAIN = null;
                PROXY_PORT = 0;
                USE_PROXY_BY_DEFAULT = false;
                PROXY_AVAILABLE = false;
            } else {
                proxyProps.load(is);
                PROXY_DOMAIN =  proxyProps.getProperty("PROXY_DOMAIN");
                String proxyPort = proxyProps.getProperty("PROXY_PORT");
                // Both keys are required; if either is missing the proxy is off entirely, and
                // USE_PROXY_BY_DEFAULT in the file is ignored.
                if (proxyPort == null || PROXY_DOMAIN == null) {
                    PROXY_PORT = 0;
                    logger.warn("PROXY_PORT or PROXY_DOMAIN is not set: deferring to NO PROXY configuration");
                    USE_PROXY_BY_DEFAULT = false;
                    PROXY_AVAILABLE = false;
                } else {
                    //we have a PROXY_DOMAIN and a PROXY_PORT
                    PROXY_PORT = Integer.parseInt(proxyPort);
                    // proxy is available
                    PROXY_AVAILABLE = true;
                    // use this proxy for all connections by default?
                    USE_PROXY_BY_DEFAULT = "true".equals(proxyProps.getProperty("USE_PROXY_BY_DEFAULT"));
                }
            }
            // log proxy configuration
            logger.info(logConfiguration());
        } catch (IOException ex) {
            logger.error("ConnectionFactory initialisation error", ex );
            // Thrown from the static initializer, so the class fails to load and every later use
            // of it fails too.
            throw new IllegalStateException(ex);
        }
    }


    /**
     * Retrieve a connection to url, optionally through proxy (if available)
     * @param url
     * @param useProxy (global configuration might overrule this setting)
     * @return HttpURLConnection with or without proxy settings
     */
    public static HttpURLConnection getConnection(String url, boolean useProxy){
        // Only null is rejected here; an empty or malformed url fails in new URL, is logged below,
        // and yields null.
        if (url == null){
            throw new IllegalStateException("getConnection(): url may not be empty");
        }
        HttpURLConnection connection = null;
        try {
            URL theUrl = new URL(url);
            // useProxy only has an effect when a proxy was configured; USE_PROXY_BY_DEFAULT is not
            // read here, so callers must pass it in themselves.
            if (useProxy && PROXY_AVAILABLE){
                //connect via proxy
                logger.debug("getConnection(): connecting via proxy {}:{} to {}", PROXY_DOMAIN, PROXY_PORT, url);
                Proxy proxy=new Proxy(Proxy.Type.HTTP,
                            new InetSocketAddress(PROXY_DOMAIN, PROXY_PORT));
                connection = (HttpURLConnection) theUrl.openConnection(proxy);
            } else {
                connection = (HttpURLConnection) theUrl.openConnection();
            }

        } catch (IOException ex) {
            // Failures are logged, not rethrown, so callers get null and must check for it.
            logger.error("getConnection() error: ",ex);
        }

        return connection;
    }


    /**
     * One "NAME:value" line per setting, each ending in a newline; unset values print as "null".
     */
    public static String logConfiguration(){
        StringBuilder sb = new StringBuilder();
        sb.append(ConnectionFactory.class.getName()).append(" configuration:\n");
        sb.append("PROXY_TYPE:");sb.append(PROXY_TYPE).append("\n");
        sb.append("PROXY_DOMAIN:");sb.append(PROXY_DOMAIN).append("\n");
        sb.append("PROXY_PORT:");sb.append(PROXY_PORT).append("\n");
        sb.append("USE_PROXY_BY_DEFAULT:");sb.append(USE_PROXY_BY_DEFAULT).append("\n");
        sb.append("PROXY_AVAILABLE:");sb.append(PROXY_AVAILABLE).append("\n");
        return sb.toString();
    }

}
