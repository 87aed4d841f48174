package app.wizard;

/** The same helpers under the name some screens use. */
public class WizardUtils extends DeviceUtils {
}
