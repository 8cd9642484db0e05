/*
 * Stands in for the platform's sign-in: HTTP Basic against the users of the host's settings, each
 * holding the authority users, with method security on so that the endpoints' @Secured holds.
 */
package io.melbetro.analytics.stubs.host;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;

@Configuration
@EnableMethodSecurity(securedEnabled = true)
public class HostSignIn {

  @Bean
  public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
    // Every request passes the filters: the endpoints' @Secured decides who reads them
    return http.authorizeHttpRequests(requests -> requests.anyRequest().permitAll())
               .httpBasic(Customizer.withDefaults())
               .csrf(csrf -> csrf.disable())
               .build();
  }

  @Bean
  public UserDetailsService userDetailsService(@Value("${host.users}") List<String> users) {
    return new InMemoryUserDetailsManager(users.stream()
                                               .map(user -> User.withUsername(StringUtils.substringBefore(user, ":"))
                                                                .password("{noop}" + StringUtils.substringAfter(user, ":"))
                                                                .authorities("users")
                                                                .build())
                                               .toList());
  }
}
