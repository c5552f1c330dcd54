/*
 * Mutable bean wrapping the SoaServiceClient annotation found on a client interface; the field
 * stays null until setSoaServiceClient is called.
 */
package com.calvatro.soa.client.annotation.data;

import com.calvatro.soa.client.annotation.SoaServiceClient;

/**
 * 客户端接口的类级配置
 */
public class AnnotationBaseConfig {

    private SoaServiceClient soaServiceClient;

    public SoaServiceClient getSoaServiceClient() {
        return soaServiceClient;
    }

    public void setSoaServiceClient(SoaServiceClient soaServiceClient) {
        this.soaServiceClient = soaServiceClient;
    }
}
