/*
 * Entry point that starts the Spring Boot application, with component scanning covering the
 * cylelor package and everything below it.
 */
package cylelor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class CylelorApplication {

	public static void main(String[] args) {

		SpringApplication.run(CylelorApplication.class, args);

	}

}
