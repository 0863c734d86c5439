/*
 * Drives the client from the command line in three steps: it uploads the archive to the named VSE,
 * starts the service that the archive's file name gives, and then prints every service of every
 * VSE in the returned list. The start call refers to the service only by that derived name, so it
 * depends on the deploy having created it.
 */
import com.ca.devtest.vse.manager.client.RegistrySSLConfig;
import com.ca.devtest.vse.manager.client.VSEManagerClient;
import com.itko.lisa.invoke.api.coordinator.Vse;
import com.itko.lisa.invoke.api.coordinator.VseList;
import com.itko.lisa.invoke.api.coordinator.VseVirtualService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Deploys a MAR archive to a VSE, starts it and prints every VSE with its services.
 * Arguments: registryUrl user password vse marFile [trustStore trustStorePassword]
 */
public class DeployExample {

    public static void main(String[] args) throws Exception {
        // A trust store is used only when all seven arguments are given. With six, args[5] is
        // ignored and null is passed.
        RegistrySSLConfig sslConfig = args.length > 6 ? new RegistrySSLConfig(args[5], args[6]) : null;
        VSEManagerClient client = new VSEManagerClient(args[0], args[1], args[2], sslConfig, null);
        File mar = new File(args[4]);
        // This drops only the last extension: "orders.v2.mar" gives "orders.v2", and a name
        // without a dot stays whole.
        String service = mar.getName().replaceFirst("\\.[^.]*$", "");
        try (InputStream is = new FileInputStream(mar)) {
            System.out.println("deploy: " + client.deployMar(args[3], mar.getName(), is).code());
        }
        System.out.println("start: " + client.postAction(args[3], service, "start").code());
        VseList vseList = client.getVseList();
        // A null list, which the tests show a failed call returns, is walked as empty, so nothing
        // is printed.
        for (Vse vse : vseList == null ? new ArrayList<Vse>() : vseList.getVse()) {
            for (VseVirtualService vs : vse.getVirtualService()) {
                System.out.println(vse.getName() + " " + vs.getName() + " " + vs.getHref() + " capacity " + vs.getCapacity());
            }
        }
    }
}
