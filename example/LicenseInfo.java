// Example: checks a licence (the argument, or the installed one under /opt/lsblj/license/) and prints its details.
import com.tellavo.blj.license.License;

public class LicenseInfo {
    public static void main(String[] args){
        License license = new License();
        System.out.println("UUID: "+license.LicenseGetUuid());
        String str = "";
        if (args.length > 0){
            str = args[0];
        }
        System.out.println("Check: "+license.LicenseCheckUuid(str));
        System.out.println("Name: "+license.LicenseGetName());
        System.out.println("Devices: "+license.LicenseGetDevices());
        System.out.println("End: "+license.LicenseGetTimestampToHuman());
    }
}
