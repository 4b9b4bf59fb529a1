package com.welvizo.smartwalkietalkie.Individual;

import com.welvizo.smartwalkietalkie.Common.BaseApplication;
import com.welvizo.smartwalkietalkie.Common.GlobalVars;
import com.welvizo.smartwalkietalkie.Common.SharedPreferencesCache;
import com.welvizo.smartwalkietalkie.R;
import com.welvizo.smartwalkietalkie.Users.UserEntity;

public class IndividualClass {

    /**
     * Joins the ids with "_" between them, so the order matters and no two pairs give the same id.
     * For example, (12, 34) gives "i12_34" and (34, 12) gives "i34_12".
     */
    public static String buildChannelId(long uid, long destUid) {

        return "i" + uid + "_" + destUid;
    }

    public static String buildChannelTitle(UserEntity curUser) {

        // The lookup uses the current GlobalVars.ChannelId, and the result must not be null. When
        // it is empty, the title falls back to the user's nickname.
        String nickname = SharedPreferencesCache.getChannelNickname(GlobalVars.ChannelId);

        if (nickname.isEmpty()){
            nickname = curUser.user_nickname;
        }

        return BaseApplication.getApplication().getString(R.string.indi_text)
                + " ("
                + nickname + ")";
    }
}
