/*
 * Public holder that passes a service record parser, an endpoint parser, a profile database and a
 * store information source together as a single argument.
 */
package com.pelvaro.client.deliveryservices.servicerecord.asynctasks.params;

import com.pelvaro.client.deliveryservices.endpointservice.EndpointParser;
import com.pelvaro.client.deliveryservices.servicerecord.parser.ServiceRecordParser;
import com.pelvaro.client.deliveryservices.utilities.StoreFrontUtilities;
import com.pelvaro.client.profilemanager.ProfileDatabase;

public class ServiceRecordMergeParams
{
	public ServiceRecordParser serviceRecordParser;
	public EndpointParser endpointParser;
	public StoreFrontUtilities.StoreInformationSource source;
	public ProfileDatabase db;

	/**
	 * The arguments put db before source, which is the reverse of the field order, so positional
	 * calls must follow this signature and not the field list.
	 */
	public ServiceRecordMergeParams(ServiceRecordParser serviceRecordParser, EndpointParser endpointParser, ProfileDatabase db, StoreFrontUtilities.StoreInformationSource source)
	{
		this.serviceRecordParser = serviceRecordParser;
		this.endpointParser = endpointParser;
		this.db = db;
		this.source = source;
	}
}
