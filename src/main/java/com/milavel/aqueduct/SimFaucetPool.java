/*
 * Holds FatPipe faucets in a list addressed by index, starting with one pipe, and hands out the
 * input or output end of the pipe at that index.
 */
package com.milavel.aqueduct;

import com.milavel.aqueduct.pipedream.FatPipe;
import com.milavel.aqueduct.pipedream.FatPipeOutputStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SimFaucetPool implements FaucetPool {



    public SimFaucetPool() {
        faucetList = new ArrayList();
        faucetList.add(new FatPipe("SimFaucetPool"));
    }

    /**
     * Reset the pool to a single fresh faucet
     */
    public void reset() {
        faucetList.clear();
        faucetList.add(new FatPipe("SimFaucetPool"));
    }






    public int getFaucetCount() {
        return faucetList.size();
    }




    public InputStream getInputStream(int faucetID) {
        InputStream ins = null;
        // An ID at or beyond the current count yields null, and no pipe is created.
        if(faucetID < faucetList.size()) {
            ins = ((FatPipe)faucetList.get(faucetID)).getInputStream();
        }
        return ins;
    }




    public FatPipeOutputStream getOutputStream(int faucetID) {
        FatPipeOutputStream outs = null;
        if(faucetID < faucetList.size()) {
            outs = ((FatPipe)faucetList.get(faucetID)).getOutputStream();
        } else {
            // Only one pipe is added, so an ID equal to the count grows the pool by one before the
            // lookup.
            faucetList.add(new FatPipe("SimFaucetPool"));
            outs = ((FatPipe)faucetList.get(faucetID)).getOutputStream();
        }
        return outs;
    }




    /**
     * Raw list; each entry added here is a FatPipe, which the casts rely on.
     */
    private List faucetList = null;

}
