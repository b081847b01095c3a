package com.mivaro.rsf.e2e;

import com.mivaro.rsf.consumer.ServiceLocator;
import com.mivaro.rsf.provider.ServicePublisher;
import com.mivaro.rsf.support.TestHosts;
import example.Greeter;
import example.GreeterImpl;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PublishAndCallTest {

    @Test
    public void publishedServiceAnswersThroughServiceLocator() throws Exception {
        TestHosts.centre();
        ServicePublisher.publish(new GreeterImpl());
        ServicePublisher.startServer();

        Greeter greeter = ServiceLocator.getService(Greeter.class, "v1");
        assertEquals("Hello, RSF!", greeter.hello("RSF"));

        ServiceLocator.destroy();
        ServicePublisher.destroy();
    }
}
