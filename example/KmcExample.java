import com.huawei.kmc.crypt.CryptoAPI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The library's short example: initializes CryptoAPI with two keystore files in the folder given,
 * encrypts two texts, decrypts them, prints them and finalizes.
 */
public class KmcExample {
    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "target/kmc-example");
        dir.mkdirs();
        Properties props = new Properties();
        props.setProperty("primary_key_store_file", new File(dir, "primary.ksf").getPath());
        props.setProperty("standby_key_store_file", new File(dir, "standby.ksf").getPath());
        props.setProperty("domain_count", "2");

        CryptoAPI api = CryptoAPI.getInstance();
        api.initialize(props);
        for (String text : new String[] {"hello", "key management"}) {
            byte[] cipher = api.encrypt(text.getBytes(StandardCharsets.UTF_8));
            System.out.println(new String(cipher, StandardCharsets.UTF_8) + " -> "
                + new String(api.decrypt(cipher), StandardCharsets.UTF_8));
        }
        api.finalized();
    }
}
