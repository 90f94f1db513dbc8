/*
 * Single-method callback that receives a topic once it is open, typed to the kind of topic
 * requested.
 */
package com.mivotor.assist.aed;

public interface OnAEDTopicOpenedListener<TopicType extends AEDTopic> {
	void onTopicOpened(TopicType topic);
}
