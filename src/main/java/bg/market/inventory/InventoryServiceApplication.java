/*
 * Boots the inventory service through Spring Boot; @EnableFeignClients has Spring find Feign
 * client interfaces and register them as beans.
 */
package bg.market.inventory;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;

/**
 * Входна точка на складовата услуга.
 */
@SpringBootApplication
@EnableFeignClients
public class InventoryServiceApplication {

    public static void main(String[] args) {
        SpringApplication.run(InventoryServiceApplication.class, args);
    }
}
