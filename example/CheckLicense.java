/*
 * Runs one server licence check from the command line for the device count given as the first
 * argument. It then prints the resulting mode, end date, licensed devices, limited-mode cause and
 * server ID.
 */
import com.obvaren.license.LicenseManager;

/**
 * Does the caller's part: checks this server's licence for the number of devices given as argument.
 */
public class CheckLicense {

    public static void main(String[] args) {
        // No argument means 0 devices, and a non-numeric one makes parseInt throw before any check
        // runs.
        int devices = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        LicenseManager manager = new LicenseManager();
        manager.checkServerLicense(devices);
        System.out.println("mode:             " + manager.getMode());
        System.out.println("end date:         " + manager.getEnd_date());
        System.out.println("licensed devices: " + manager.getNb_devices());
        System.out.println("limited cause:    " + manager.getLimited_cause());
        System.out.println("server ID:        " + manager.getLicense().getServerID());
    }
}
