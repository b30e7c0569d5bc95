/*
 * Gson type token for int[], letting Gson deserialize JSON into an int array.
 */
package com.garvonor.app;

import com.google.gson.reflect.TypeToken;

class ChooseTeamTeamTypeToken extends TypeToken<int[]>{
	
	final ChooseTeamActivity activity;
	
	ChooseTeamTeamTypeToken(ChooseTeamActivity activity){
		this.activity = activity;
	}
}
