/*
 * Keeps the servers with the lowest CPU values. It sorts the map's servers ascending by getCpu and
 * returns the first fifth, rounded up.
 */
package com.dranenex.rpc.cluster.load.type;

import com.dranenex.myqdp.print.utils.Print;
import com.dranenex.reflect.meta.MethodMeta;
import com.dranenex.rpc.node.ServerInfo;

import java.util.ArrayList;
import java.util.Map;

/**
 * base on cpu  load
 */
public class CalculateCpu extends CalculateType{

    @Override
    public ArrayList<ServerInfo> calculate(Map<ServerInfo, MethodMeta> methodMetaMap) {
        ServerInfo[] nodes = methodMetaMap.keySet().toArray(new ServerInfo[methodMetaMap.size()]);
        ArrayList<ServerInfo> nodesList = new ArrayList<>(16);

        //insert sort
        for(int i=1; i<nodes.length; i++){
            ServerInfo temp = nodes[i];
            int j = i;
            // The strict > leaves equal values in their map iteration order, so ties keep their
            // relative order.
            for(; j>0 && nodes[j-1].getCpu() > temp.getCpu(); j--){
                nodes[j] = nodes[j-1];
            }
            nodes[j] = temp;
        }

        // keep the best fifth, at least one
        int size = (int)Math.ceil(nodes.length/5.0);
        // size = ceil(n/5). CPU values 40, 10 and 30 sort to 10, 30, 40, and ceil(3/5.0) = 1 keeps
        // only the node at 10. Eleven nodes keep 3. An empty map yields an empty list.
        Print.warn("【负载】可用的服务器个数:"+ nodes.length + "  性能满足的服务器个数："+size);

        for(int i=0;i<size;i++){
            nodesList.add(nodes[i]);
        }

        return  nodesList;
    }
}
