// What the host stand-ins share: the console, where each line typed is run and what the host answers is printed.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public interface Host extends AutoCloseable {
    String run(String line) throws Exception;

    @Override
    void close();

    // Runs the console until "stop" or the end of input, then closes the host.
    static void console(Host host) throws Exception {
        try (host) {
            BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = console.readLine()) != null && !line.equals("stop"); ) {
                System.out.println(host.run(line));
            }
        }
    }
}
