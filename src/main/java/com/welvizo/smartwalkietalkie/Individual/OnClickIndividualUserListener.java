/*
 * Callback that receives the user whose row button was tapped in IndividualAdapter.
 */
package com.welvizo.smartwalkietalkie.Individual;

import com.welvizo.smartwalkietalkie.Users.UserEntity;

public interface OnClickIndividualUserListener {
    void onClick(UserEntity user);
}
