package com.garvonor.app;

import android.os.AsyncTask;

import com.garvonor.data.GarvonorClient;

/**
 * Sends the chosen reaction of the fragment's article to the counter server. Without an account,
 * "undefined" is sent as the user id.
 */
class SaveAnswerTask extends AsyncTask<String, Void, Void> {

    final ReactionsFragment fragment;

    SaveAnswerTask(ReactionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Void doInBackground(String... params) {
        GarvonorClient client = Application.getDataManager();
        String userId = client.hasAccount() ? client.getAccount().getUser().getId() : "undefined";
        client.postReaction(userId, fragment.article.getId(), fragment.article.getAuthor().getId(), params[0]);
        return null;
    }
}
