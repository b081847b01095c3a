package example;

import com.mivaro.rsf.consumer.ServiceLocator;

/**
 * The example consumer: calls Greeter v1 once and prints the provider's answer.
 */
public class ConsumerMain {

    public static void main(String[] args) {
        Greeter greeter = ServiceLocator.getService(Greeter.class, "v1");
        System.out.println(greeter.hello(args.length > 0 ? args[0] : "RSF"));
        ServiceLocator.destroy();
    }
}
