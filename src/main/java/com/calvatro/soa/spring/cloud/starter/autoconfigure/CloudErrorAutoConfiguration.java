/*
 * Supplies CloudErrorAttributes as the application's ErrorAttributes bean. It is ordered ahead of
 * Spring Boot's error MVC auto-configuration, so that configuration finds this bean already
 * present and skips its own default ErrorAttributes, which it declares only when none exists.
 */
package com.calvatro.soa.spring.cloud.starter.autoconfigure;

import com.calvatro.soa.cloud.mvc.exception.CloudErrorAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.web.servlet.error.ErrorMvcAutoConfiguration;
import org.springframework.boot.web.servlet.error.ErrorAttributes;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * this configuration must execute before {@link ErrorMvcAutoConfiguration}
 *
 */
@Configuration
@AutoConfigureBefore({ErrorMvcAutoConfiguration.class})
public class CloudErrorAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(CloudErrorAutoConfiguration.class);

    // The declared return type is the ErrorAttributes interface, because that is the type Spring
    // Boot's error handling looks up.
    @Bean
    public ErrorAttributes cloudErrorAttributes() {
        return new CloudErrorAttributes();
    }


}
