package host;

import org.robolectric.annotation.Implements;

/*
 * Host setting: Robolectric's own BasicTagTechnology shadow fakes connect/close/isConnected
 * without asking the tag, while transceive keeps the platform's code, which then finds no
 * connected technology. This empty shadow replaces it, so NfcV and the other tag technologies run
 * the platform's real code against the INfcTag service behind the Tag, as on a device (registered
 * in robolectric.properties).
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class RealTagTechnology {
}
