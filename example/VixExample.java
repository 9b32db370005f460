import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

import com.vmware.vixapi.VixVM;

/**
 * A caller of the library: connects to a VM, prints the guest's OS family, runs a command in the
 * guest and prints its output, lists a guest directory and disconnects.
 * <p>
 * Usage: VixExample VMX_PATH GUEST_USER GUEST_PASSWORD COMMAND GUEST_DIRECTORY
 */
public class VixExample {

    /**
     * @param args the .vmx path, guest user, guest password, command and guest directory
     * @throws Exception when a step fails
     */
    public static void main(String[] args) throws Exception {
        IProgressMonitor monitor = new NullProgressMonitor();
        VixVM vm = new VixVM("VixExample"); //$NON-NLS-1$
        vm.connectToVM(monitor, args[0], args[1], args[2]);
        System.out.println(vm.getOsFamily());
        System.out.println(vm.runTerminalCommandIfNecessary(monitor, args[3], true));
        List<String> listing = vm.getDirectoryListingInGuest(monitor, args[4]);
        for (String line : listing) {
            System.out.println(line);
        }
        vm.disconnectFromCurrentVM();
    }
}
