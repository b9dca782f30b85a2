/*
 * Keeps the servers with the lowest IO values. An insertion sort orders them ascending by getIo,
 * and the first fifth, rounded up, is returned.
 */
package com.dranenex.rpc.cluster.load.type;

import com.dranenex.reflect.meta.MethodMeta;
import com.dranenex.rpc.node.ServerInfo;

import java.util.ArrayList;
import java.util.Map;

/**
 * 依据  io 负载来计算
 */
public class CalculateIo  extends CalculateType{

    @Override
    public ArrayList<ServerInfo> calculate(Map<ServerInfo, MethodMeta> methodMetaMap) {
        ServerInfo[] nodes = methodMetaMap.keySet().toArray(new ServerInfo[methodMetaMap.size()]);
        ArrayList<ServerInfo> nodesList = new ArrayList<>(16);

        //insert sort
        for(int i=1; i<nodes.length; i++){
            ServerInfo temp = nodes[i];
            int j = i;
            // The strict > keeps servers with equal IO in map iteration order.
            for(; j>0 && nodes[j-1].getIo() > temp.getIo(); j--){
                nodes[j] = nodes[j-1];
            }
            nodes[j] = temp;
        }
        // For example, 6 servers give ceil(1.2) = 2 and 5 servers give 1. An empty map returns an
        // empty list.
        int size = (int)Math.ceil(nodes.length/5.0);
        for(int i=0;i<size;i++){
            nodesList.add(nodes[i]);
        }

        return  nodesList;
    }
}
