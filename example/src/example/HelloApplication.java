package example;

import com.dornelix.framework.IApplication;

import java.util.List;

/**
 * Example application plugin: greets each of its arguments.
 */
public class HelloApplication implements IApplication {
    @Override
    public void run(List<String> arguments) {
        // Each argument gets its own line, and an empty list prints nothing.
        for (String name : arguments) {
            System.out.println("Hello, " + name + "!");
        }
    }
}
