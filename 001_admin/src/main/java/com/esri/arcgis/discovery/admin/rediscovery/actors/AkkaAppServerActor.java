/*
 * Forwards every Message to a child services manager actor and treats anything else as unhandled.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;

import com.esri.arcgis.discovery.admin.rediscovery.util.Message;

/**
 * The top actor of the app server: it creates the services manager and hands it every message with the original
 * sender kept, so the answers go straight back to the asker.
 */
public class AkkaAppServerActor extends UntypedActor {
	private ActorRef servicesManager;

	@Override
	public void preStart() throws Exception {
		// Created in preStart, so the child exists before the first message arrives and belongs to
		// this actor's context.
		servicesManager = getContext().actorOf(Props.create(ServicesManagerActor.class));
	}

	@Override
	public void onReceive(Object message) throws Exception {
		if (message instanceof Message) {
			// Passing getSender keeps the asker as the sender, so replies skip this actor.
			servicesManager.tell(message, getSender());
		} else {
			unhandled(message);
		}
	}
}
