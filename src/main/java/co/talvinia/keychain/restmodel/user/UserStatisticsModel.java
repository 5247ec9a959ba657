/*
 * Holds two nullable counts, of all users and of deleted users, with Lombok-generated accessors
 * and constructors.
 */
package co.talvinia.keychain.restmodel.user;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
public class UserStatisticsModel {
    private Long userCount;
    private Long deletedUserCount;
}
