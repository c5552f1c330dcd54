package com.calvatro.soa.example;

import com.calvatro.soa.client.annotation.SoaServiceClient;

/**
 * The example's exported interface; callers read its class timeout from SoaServiceClient.
 */
@SoaServiceClient(timeout = 3000)
public interface ExampleService {

    Greeting greet(String name, int times);

    String get(Long id);

    void put(Long id, String value);

    void remove(Long id);

    String describe(int number);

    String describe(String text);

    String sleep(long millis);

    String fail(String message);
}
