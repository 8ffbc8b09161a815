import java.util.List;
import java.util.Vector;

import org.microemu.EmulatorContext;
import org.microemu.device.j2se.J2SEDevice;

/** Test device: the project's phone, recording every vibration the MIDlet asks for. */
public class VibrationDevice extends J2SEDevice {
    public static final List<Integer> vibrations = new Vector<Integer>();

    public void init(EmulatorContext context) {
        init(context, "phone/device.xml");
    }

    public boolean vibrate(int duration) {
        vibrations.add(duration);
        return true;
    }
}
