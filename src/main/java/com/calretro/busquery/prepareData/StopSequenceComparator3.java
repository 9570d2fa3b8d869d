/*
 * Orders StopInfo objects by ascending sequenceNo; the ArrivalListBuilder argument is ignored, and
 * the raw casts throw for other types.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

class StopSequenceComparator3 implements Comparator 
{

	public StopSequenceComparator3(ArrivalListBuilder arrivalListBuilder) {
	}

	@Override

	public int compare(Object o1, Object o2) 
	{
		return compareBySequence((StopInfo) o1, (StopInfo) o2);
	}
	
	public int compareBySequence(StopInfo a, StopInfo b){
		if(a.sequenceNo > b.sequenceNo){
			return 1;
		}else if(a.sequenceNo < b.sequenceNo){
			return -1;
		}else{
			return 0;
		}
	}
}
