/*
 * Implements ExampleService for the tests. greet builds a Greeting; get, put and remove share one
 * in-memory map; describe has an int and a String overload; sleep blocks for the given time; fail
 * always throws.
 */
package com.calvatro.soa.example;

import com.calvatro.soa.annotation.SoaMethodRegister;
import com.calvatro.soa.annotation.SoaServiceRegister;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
@SoaServiceRegister(version = "1.0")
public class ExampleServiceImpl implements ExampleService {

    /**
     * A ConcurrentHashMap, because requests may run on several server threads; it rejects null
     * keys and values, so a null id or value throws NullPointerException.
     */
    private final Map<Long, String> values = new ConcurrentHashMap<>();

    @Override
    public Greeting greet(String name, int times) {
        Greeting greeting = new Greeting();
        greeting.setText("hello " + name);
        greeting.setTimes(times);
        return greeting;
    }

    @Override
    public String get(Long id) {
        return values.get(id);
    }

    @Override
    public void put(Long id, String value) {
        values.put(id, value);
    }

    @Override
    @SoaMethodRegister(path = "remove/{id}")
    public void remove(Long id) {
        values.remove(id);
    }

    @Override
    public String describe(int number) {
        return "number " + number;
    }

    @Override
    public String describe(String text) {
        return "text " + text;
    }

    @Override
    public String sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the method still returns slept.
            Thread.currentThread().interrupt();
        }
        return "slept";
    }

    @Override
    public String fail(String message) {
        throw new IllegalStateException(message);
    }
}
