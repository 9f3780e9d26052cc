package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;

import java.util.HashMap;

/** 本地任务：先校验参数，再执行；返回值为ErrorCode的key，结果通过回调返回 */
public interface ILocalTask {
    int checkParam(HashMap<String, String> param);

    int exceuteLocalTask(LocalTaskParam param, String uuid, VmpCallback callback);
}
