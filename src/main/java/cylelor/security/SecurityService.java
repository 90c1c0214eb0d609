/*
 * Reads the current thread's Spring Security context and returns the signed-in Employee, if there
 * is one.
 */
package cylelor.security;

import cylelor.model.employee.Employee;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class SecurityService {

	/**
	 * The employee that is the principal of the current authentication, or null.
	 */
	public Employee getUserBySession() {

		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

		// A missing authentication, or a principal of any other type such as a plain user name,
		// gives null rather than a cast error.
		if (authentication != null && authentication.getPrincipal() instanceof Employee) {

			return (Employee) authentication.getPrincipal();

		}

		return null;

	}

}
