/*
 * Implements the Greeter contract by building a greeting string; the Implements annotation binds
 * this class to that contract under implCode v1.
 */
package example;

import com.mivaro.rsf.provider.annotation.Implement;
import com.mivaro.rsf.provider.annotation.Implements;

/**
 * The example's implementation, published under implCode "v1".
 */
@Implements({@Implement(contract = Greeter.class, implCode = "v1")})
public class GreeterImpl implements Greeter {

    @Override
    public String hello(String name) {
        // A null name yields "Hello, null!", because string concatenation renders null as the text
        // null.
        return "Hello, " + name + "!";
    }
}
