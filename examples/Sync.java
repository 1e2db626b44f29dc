// Example: one sync of the content bundle, as the app makes it.
// Sync <data folder> <manifest URL> <public key in base64>
import com.dormedex.homeform.update.UpdateEngine;

import java.io.File;
import java.util.Base64;

public class Sync {

    public static void main(String[] args) {
        UpdateEngine.Outcome outcome = UpdateEngine.sync(new File(args[0]), args[1], Base64.getDecoder().decode(args[2]),
                (level, message) -> System.out.println(level + "/" + UpdateEngine.TAG + ": " + message));
        System.out.println(outcome.status + " " + outcome.detail);
    }
}
