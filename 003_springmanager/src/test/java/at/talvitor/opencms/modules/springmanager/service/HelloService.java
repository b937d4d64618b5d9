package at.talvitor.opencms.modules.springmanager.service;

/**
 * A bean of the test module's Spring configuration.
 */
public class HelloService implements TestService {

    private String greeting;

    public void setGreeting(final String greeting) {
        this.greeting = greeting;
    }

    public String getHelloWorld(final String value) {
        return greeting + " " + value;
    }
}
