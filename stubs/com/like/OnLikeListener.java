// Stand-in for the LikeButton library's OnLikeListener: told when a tap turns the button on or off.
package com.like;

public interface OnLikeListener {

    void liked(LikeButton likeButton);

    void unLiked(LikeButton likeButton);
}
