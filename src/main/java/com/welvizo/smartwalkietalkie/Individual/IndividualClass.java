package com.welvizo.smartwalkietalkie.Individual;

import com.welvizo.smartwalkietalkie.Common.BaseApplication;
import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.Users.UserEntity;

public class IndividualClass {

    /**
     * Joins the ids with no separator, so the order matters. For example, (12, 34) gives "i1234"
     * and (34, 12) gives "i3412".
     */
    public static String buildChannelId(long uid, long destUid) {

        return "i" + uid + destUid;
    }

    public static String buildChannelTitle(UserEntity curUser) {

        // The lookup uses the current GlobalVars.ChannelId, and the result must not be null. When
        // it is empty, the title falls back to the user's nickname.
        String temp = SharedPreferencesCache.getChannelNickname(GlobalVars.ChannelId);

        if (temp.isEmpty()){
            temp = curUser.user_nickname;
        }

        String title = BaseApplication.getApplication().getString(R.string.indi_text)
                + " ("
                + temp + ")";
        return title;
    }
}
